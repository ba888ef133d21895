/*
 * Holds a terminal's identity, status flags, merchant details, payment options, timestamps and
 * locale strings as mutable properties with defaults, so a partly filled instance can be built and
 * then changed field by field. Calling map() produces a TerminalSettings from the current values.
 * No property is validated or derived here. The values are passed along exactly as stored.
 */
package com.obdatra.sdk.core.internal.model

/**
 * Every property except isUpdatesAvailable has a default, so a caller must always supply it.
 * blocked, enforceUpdates and success alone are nullable, and they start as false rather than
 * null.
 */
class TerminalSettingsLocal(
    var id: Long = 0,

    var terminalId: String = "",

    var terminalIdEmvCompatible: String = "",

    var terminalMacAddress: String = "",

    var terminalType: String = "",

    var blocked: Boolean? = false,

    var enforceUpdates: Boolean? = false,

    var success: Boolean? = false,

    var merchantId: String = "",
    var merchantName: String = "",
    var merchantCompanyNumber: String = "",
    var merchantTaxVatNumber: String = "",
    var merchantAddressLine1: String = "",
    var merchantAddressLine2: String = "",
    var merchantCity: String = "",
    var merchantRegion: String = "",
    var merchantCountry: String = "",
    var merchantPhone: String = "",
    var merchantLatitude: Double = 0.0,
    var merchantLongitude: Double = 0.0,

    var dcc: Boolean = false,

    var defaultTip: Boolean = false,
    var offlinePin: Boolean = false,
    var offlineFloorLimit: Int = 0,
    var maxTipMultiplier: Double = 0.0,
    var defaultTipFlow: Int = 0,
    var defaultCurrency: String = "",
    var allowOffline: Boolean = false,
    var allowCashback: Boolean = false,

    var parameterUpdateAt: String = "",
    var timeNow: String = "",

    var locale: Map<String, String> = mapOf(),

    var isUpdatesAvailable: Boolean
) {

    /**
     * Each call reads the properties at that moment and builds a new TerminalSettings from them.
     * Changes made to this object afterwards do not reach a result already returned.
     */
    fun map(): TerminalSettings {
        // The arguments are positional, so their order must match the TerminalSettings
        // constructor. Several neighbours share a type, such as the merchant strings or the
        // Boolean flags. A swap or an insertion here could therefore compile and still put values
        // in the wrong fields. The last argument is always the constant false, not any property.
        return TerminalSettings(
                this.id,
                this.terminalId,
                this.terminalIdEmvCompatible,
                this.terminalMacAddress,
                this.terminalType,
                this.blocked,
                this.enforceUpdates,
                this.success,
                this.merchantId,
                this.merchantName,
                this.merchantCompanyNumber,
                this.merchantTaxVatNumber,
                this.merchantAddressLine1,
                this.merchantAddressLine2,
                this.merchantCity,
                this.merchantRegion,
                this.merchantCountry,
                this.merchantPhone,
                this.merchantLatitude,
                this.merchantLongitude,
                this.dcc,
                this.defaultTip,
                this.offlinePin,
                this.offlineFloorLimit,
                this.maxTipMultiplier,
                this.defaultTipFlow,
                this.defaultCurrency,
                this.allowOffline,
                this.allowCashback,
                this.parameterUpdateAt,
                this.timeNow,
                this.locale,
                this.isUpdatesAvailable,
                false
        )
    }
}
