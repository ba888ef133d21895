/*
 * Declares a type holding a TssVersion, and CashRegisterTss(version) through the companion returns
 * the internal implementation.
 */
package com.torlatro.android.entities

interface CashRegisterTss {
    val version: TssVersion

    companion object : (TssVersion) -> CashRegisterTss {
        override fun invoke(version: TssVersion): CashRegisterTss =
            CashRegisterTssImpl(version)
    }
}
