/*
 * Sealed set of six configuration states, so a when expression over ConfigResult needs no else
 * branch once every case is handled.
 */
package com.obdatra.sdk.core.internal.model

import com.obdatra.sdk.core.internal.result.ConnectionResult

sealed class ConfigResult {
    object Idle : ConfigResult()
    object Initializing : ConfigResult()
    object InProgress : ConfigResult()
    data class OnConnectionResult(val connectionResult: ConnectionResult) : ConfigResult()

    /**
     * Only this case carries both the terminal params and the settings.
     */
    data class Success(
        val terminalParams: TerminalParams,
        val terminalSettings: TerminalSettings
    ) : ConfigResult()

    data class Failure(val error: HipsException) : ConfigResult()
}
