/*
 * Applies keyboard settings in two suspending calls: first the enabled state with its disabled
 * timeout, then key echo.
 */
package com.landavik.sdk.digitax

internal class KeyboardOptionsUpdater(
    private val taximeter: DigitaxTaximeter,
    private val enabled: Boolean,
    private val keyboardDisabledTimeout: Int,
    private val echoKeys: Boolean
) {
    suspend fun run() {
        taximeter.taximeterAPI.keyboardEnabled(enabled, keyboardDisabledTimeout)
        taximeter.taximeterAPI.keyboardEchoState(echoKeys)
    }
}
