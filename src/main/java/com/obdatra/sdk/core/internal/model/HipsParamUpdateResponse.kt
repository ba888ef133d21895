package com.obdatra.sdk.core.internal.model

/**
 * Every field except merchant and terminal_settings is nullable with a default, so a response that
 * omits them still constructs.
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
     * Null strings from the response and from merchant become "", and a null geocode gives 0.0.
     * blocked and enforce_updates pass through and may stay null.
     */
    fun map(): TerminalSettingsLocal {
        // warning_hdd is true only when updates is non-null and non-empty. A null or empty list
        // both give false.
        return TerminalSettingsLocal(
            terminal_id = terminal_id ?: "",
            terminal_id_emv_compatible = terminal_id_emv_compatible ?: "",
            terminal_type = terminal_type ?: "",
            blocked = blocked,
            enforce_updates = enforce_updates,
            merchant_id = merchant.id ?: "",
            name = merchant.name ?: "",
            company_number = merchant.company_number ?: "",
            tax_vat_number = merchant.tax_vat_number ?: "",
            address_line_1 = merchant.address_line_1 ?: "",
            address_line_2 = merchant.address_line_2 ?: "",
            city = merchant.city ?: "",
            region = merchant.region ?: "",
            country = merchant.country ?: "",
            phone = merchant.phone ?: "",
            latitude = merchant.geocode?.latitude ?: 0.0,
            longitude = merchant.geocode?.latitude ?: 0.0,
            dcc = terminal_settings.dcc,
            default_tip = terminal_settings.default_tip,
            offline_pin = terminal_settings.offline_pin,
            offline_floor_limit = terminal_settings.offline_floor_limit,
            max_tip_multiplier = terminal_settings.max_tip_multiplier,
            default_tip_flow = terminal_settings.default_tip_flow,
            default_currency = terminal_settings.default_currency,
            allow_offline = terminal_settings.allow_offline,
            allow_cashback = terminal_settings.allow_cashback,
            parameter_update_at = terminal_settings.parameter_update_at,
            time_now = terminal_settings.time_now,
            locale = terminal_settings.locale,
            warning_hdd = updates?.isNotEmpty() ?: false
        )
    }
}
