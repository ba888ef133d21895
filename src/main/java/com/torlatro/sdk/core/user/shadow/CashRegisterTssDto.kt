/*
 * Serializable carrier of a TssVersion, which CashRegisterTssMapper converts into an entity.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.TssVersion
import kotlinx.serialization.Serializable

@Serializable
data class CashRegisterTssDto(
    val version: TssVersion,
)
