/*
 * Holds one terminal's configuration and its merchant's details as a single immutable value. It
 * also gives a hex form of the offline floor limit and a check of whether the scheduled parameter
 * update time has passed. EMPTY supplies a placeholder instance with blank strings, zero numbers
 * and mostly false flags.
 */
package com.obdatra.sdk.core.internal.model

import com.obdatra.sdk.core.internal.ext.toEpoch
import okhttp3.internal.toHexString

/**
 * Equality, hashing and copy cover every constructor field, and blocked, enforceUpdates and
 * success are the only nullable ones. As an example, the floor limit accessor turns 5000 into hex
 * 1388, padded to 00001388.
 */
data class TerminalSettings(
    val id: Long,
    val terminalId: String,
    val terminalIdEmvCompatible: String,
    val terminalMacAddress: String,
    val terminalType: String,
    val blocked: Boolean?,
    val enforceUpdates: Boolean?,
    val success: Boolean?,
    val merchantId: String,
    val merchantName: String,
    val merchantCompanyNumber: String,
    val merchantTaxVatNumber: String,
    val merchantAddressLine1: String,
    val merchantAddressLine2: String,
    val merchantCity: String,
    val merchantRegion: String,
    val merchantCountry: String,
    val merchantPhone: String,
    val merchantLatitude: Double,
    val merchantLongitude: Double,
    val dcc: Boolean,
    val defaultTip: Boolean,
    val offlinePin: Boolean,
    val offlineFloorLimit: Int,
    val maxTipMultiplier: Double,
    val defaultTipFlow: Int,
    val defaultCurrency: String,
    val allowOffline: Boolean,
    val allowCashback: Boolean,
    val parameterUpdateAt: String,
    val timeNow: String,
    val locale: Map<String, String>,
    val isUpdatesAvailable: Boolean,
    val isOfflineBatchAvailable: Boolean,
) {

    // Floor limit as an 8-digit, zero-padded hex string
    val offlineFloorLimitHexString: String
        get() = offlineFloorLimit.toHexString().padStart(8, '0')

    /**
     * Parses parameterUpdateAt with toEpoch and compares the result with System.currentTimeMillis,
     * reading a fresh clock on every call.
     */
    fun isUpdateCheckExpired(): Boolean {
        // The pattern expects fractional seconds and an ISO offset such as Z or +01, so
        // parameterUpdateAt must carry both.
        val updateAt: Long = this.parameterUpdateAt.toEpoch("yyyy-MM-dd'T'HH:mm:ss.SSSX")
        val currentTime = System.currentTimeMillis()

        // The comparison is strict, so a current time exactly equal to the update time still
        // counts as not expired.
        return currentTime > updateAt
    }

    companion object {
        /**
         * In this instance dcc and defaultTip are true while the other flags are false. Because
         * parameterUpdateAt is blank, isUpdateCheckExpired on it depends on how toEpoch handles an
         * empty string.
         */
        val EMPTY: TerminalSettings = TerminalSettings(
            id = 0L,
            terminalId = "",
            terminalIdEmvCompatible = "",
            terminalMacAddress = "",
            terminalType = "",
            blocked = false,
            enforceUpdates = false,
            success = false,
            merchantId = "",
            merchantName = "",
            merchantCompanyNumber = "",
            merchantTaxVatNumber = "",
            merchantAddressLine1 = "",
            merchantAddressLine2 = "",
            merchantCity = "",
            merchantRegion = "",
            merchantCountry = "",
            merchantPhone = "",
            merchantLatitude = 0.0,
            merchantLongitude = 0.0,
            dcc = true,
            defaultTip = true,
            offlinePin = false,
            offlineFloorLimit = 0,
            maxTipMultiplier = 0.0,
            defaultTipFlow = 0,
            defaultCurrency = "",
            allowOffline = false,
            allowCashback = false,
            parameterUpdateAt = "",
            timeNow = "",
            locale = emptyMap(),
            isUpdatesAvailable = false,
            isOfflineBatchAvailable = false,
        )
    }

}
