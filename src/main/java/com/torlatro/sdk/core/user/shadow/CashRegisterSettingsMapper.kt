/*
 * Converts CashRegisterSettingsDto into CashRegisterSettings.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.CashRegisterSettings
import com.torlatro.android.entities.TssOptInOut

class CashRegisterSettingsMapper {
    /**
     * A null tss, as when the field was absent, becomes NO_TSS_OPT_IN_OUT_DECISION, so invoke
     * never receives null.
     */
    fun map(from: CashRegisterSettingsDto): CashRegisterSettings =
        CashRegisterSettings.invoke(from.tss ?: TssOptInOut.NO_TSS_OPT_IN_OUT_DECISION)
}
