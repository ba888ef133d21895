/*
 * Internal data class behind CashRegisterTss, compared and copied by version.
 */
package com.torlatro.android.entities

internal data class CashRegisterTssImpl(
    override val version: TssVersion
) : CashRegisterTss
