/*
 * Holds a terminal-settings response and converts it into a TerminalSettingsLocal through map,
 * filling gaps with defaults. Null text fields become empty strings, a missing geocode or
 * coordinate gives 0.0, and terminal_settings values pass through unchanged.
 */
package com.obdatra.sdk.core.internal.model

/**
 * merchant and terminal_settings have no defaults and are non-null, so map dereferences them
 * directly. The other fields take their defaults when left out of the constructor call.
 */
data class HipsParamUpdateResponse(
    val terminal_id: String? = "",
    val terminal_id_emv_compatible: String? = "",
    val terminal_type: String? = "",
    val blocked: Boolean? = false,
    val enforce_updates: Boolean? = false,
    val updates: List<Updates>? = listOf(),
    val merchant: Merchant,
    val terminal_settings: TerminalSettingsEntity
) {
    /**
     * blocked and enforceUpdates keep their nullable values and are not defaulted.
     * isUpdatesAvailable is true only when updates is non-null and has at least one entry, so both
     * null and an empty list give false.
     */
    fun map(): TerminalSettingsLocal {
        return TerminalSettingsLocal(
            terminalId = terminal_id ?: "",
            terminalIdEmvCompatible = terminal_id_emv_compatible ?: "",
            terminalType = terminal_type ?: "",
            blocked = blocked,
            enforceUpdates = enforce_updates,
            merchantId = merchant.id ?: "",
            merchantName = merchant.name ?: "",
            merchantCompanyNumber = merchant.company_number ?: "",
            merchantTaxVatNumber = merchant.tax_vat_number ?: "",
            merchantAddressLine1 = merchant.address_line_1 ?: "",
            merchantAddressLine2 = merchant.address_line_2 ?: "",
            merchantCity = merchant.city ?: "",
            merchantRegion = merchant.region ?: "",
            merchantCountry = merchant.country ?: "",
            merchantPhone = merchant.phone ?: "",
            merchantLatitude = merchant.geocode?.latitude ?: 0.0,
            merchantLongitude = merchant.geocode?.longitude ?: 0.0,
            dcc = terminal_settings.dcc,
            defaultTip = terminal_settings.default_tip,
            offlinePin = terminal_settings.offline_pin,
            offlineFloorLimit = terminal_settings.offline_floor_limit,
            maxTipMultiplier = terminal_settings.max_tip_multiplier,
            defaultTipFlow = terminal_settings.default_tip_flow,
            defaultCurrency = terminal_settings.default_currency,
            allowOffline = terminal_settings.allow_offline,
            allowCashback = terminal_settings.allow_cashback,
            parameterUpdateAt = terminal_settings.parameter_update_at,
            timeNow = terminal_settings.time_now,
            locale = terminal_settings.locale,
            isUpdatesAvailable = updates?.isNotEmpty() ?: false
        )
    }
}
