/*
 * Two-way outcome of a terminal settings check: already current, or needing an update.
 */
package com.obdatra.sdk.core.internal.result

sealed class CheckTerminalSettingsStatus {
    object TerminalUpToDate : CheckTerminalSettingsStatus()
    object TerminalUpdateNeeded : CheckTerminalSettingsStatus()
}
