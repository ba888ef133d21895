package com.torlatro.android.entities

/**
 * Who the user is and how the user's organization works.
 */
data class UserInfo(
    val userUUID: String,
    val organizationUUID: String?,
    val publicName: String?,
    val imageUrlTemplate: String?,
    val timeZoneId: TimeZoneId,
    val countryId: CountryId?,
    val currency: CurrencyId,
    val terminalLocale: String?,
    val betaFeatures: Set<String>,
    val features: Set<String>,
    val access: Access?,
    val organizationSettings: OrganizationSettings?,
    val gratuityAmountMaxPercentage: String?,
    val manualAppEvents: Map<String, String>?,
)
