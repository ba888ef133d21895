/*
 * Wraps a terminal activation key and treats the terminal as activated whenever that key is
 * non-empty.
 */
package com.obdatra.sdk.core.internal.result

/** Activation status result */
data class ActivationStatus(
    val terminalActivationKey: String
) {
    val isTerminalActivated: Boolean = terminalActivationKey.isNotEmpty()

    companion object {
        val EMPTY = ActivationStatus("")
    }
}
