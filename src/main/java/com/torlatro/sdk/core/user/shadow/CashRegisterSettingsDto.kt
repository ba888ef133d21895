/*
 * Serializable settings holding an optional tss value, which is null when the input omits it.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.TssOptInOut
import kotlinx.serialization.Serializable

@Serializable
data class CashRegisterSettingsDto(
    val tss: TssOptInOut? = null,
)
