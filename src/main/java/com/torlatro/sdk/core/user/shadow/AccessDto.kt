/*
 * Access entries read from JSON under upper-case keys. Every field is nullable and defaults to
 * null, so a key missing from the JSON leaves its field null and causes no error.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AccessDto(
    @SerialName("E_MONEY") val eMoney: String? = null,
    @SerialName("API_MERCHANT_DBA_DATA") val apiMerchantDbaData: String? = null,
    @SerialName("API_ORGANIZATION") val apiOrganization: String? = null,
    @SerialName("INVOICE") val invoice: String? = null,
    @SerialName("CASH_REGISTER") val cashRegister: String? = null,
    @SerialName("LIBRARY") val library: String? = null,
    @SerialName("ACCOUNT_SETTINGS") val accountSettings: String? = null,
    @SerialName("EXTENDED_REPORT_INSIGHTS") val extendedReportInsights: String? = null,
)
