/*
 * Defines how terminal settings are loaded from the TerminalParams that TerminalInfoLoader.load
 * returns, with an optional cashier token.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.capabilities

import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.TerminalParams
import com.obdatra.sdk.core.internal.model.TerminalSettings
import java.io.IOException

internal interface TerminalSettingsLoader {
    /**
     * Both HipsException and IOException are declared so Java callers must handle them; the
     * boolean asks the loader to check for a parameter update.
     */
    @Throws(HipsException::class, IOException::class)
    fun load(
        forceParamUpdateCheck: Boolean,
        terminalParams: TerminalParams,
        cashierToken: String?,
    ): TerminalSettings
}
