/*
 * Internal data class behind CashRegisterSettings, equal when tss values are equal.
 */
package com.torlatro.android.entities

internal data class CashRegisterSettingsImpl(
    override val tss: TssOptInOut
) : CashRegisterSettings
