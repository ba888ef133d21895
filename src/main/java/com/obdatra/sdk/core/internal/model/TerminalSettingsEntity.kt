/*
 * Holds the terminal settings as non-null snake_case fields. parameter_update_at and time_now are
 * kept as raw strings, and locale is a string-to-string map.
 */
package com.obdatra.sdk.core.internal.model

data class TerminalSettingsEntity(
    val dcc: Boolean,
    val default_tip: Boolean,
    val offline_pin: Boolean,
    val default_tip_flow: Int,
    val default_currency: String,
    val allow_offline: Boolean,
    val max_tip_multiplier: Double,
    val offline_floor_limit: Int,
    val allow_cashback: Boolean,
    val parameter_update_at: String,
    val time_now: String,
    val locale: Map<String, String>
)
