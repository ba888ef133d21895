/*
 * Declares settings holding a TssOptInOut, and the companion is a function, so
 * CashRegisterSettings(tss) builds the internal implementation.
 */
package com.torlatro.android.entities

interface CashRegisterSettings {
    val tss: TssOptInOut

    companion object : (TssOptInOut) -> CashRegisterSettings {
        override fun invoke(tss: TssOptInOut): CashRegisterSettings =
            CashRegisterSettingsImpl(tss)
    }
}
