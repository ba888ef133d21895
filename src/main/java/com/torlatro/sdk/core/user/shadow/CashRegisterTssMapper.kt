/*
 * Copies the version from a CashRegisterTssDto into a new CashRegisterTss entity.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.CashRegisterTss

internal class CashRegisterTssMapper {
    fun map(from: CashRegisterTssDto) = CashRegisterTss(
        version = from.version,
    )
}
