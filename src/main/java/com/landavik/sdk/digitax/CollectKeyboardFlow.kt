package com.landavik.sdk.digitax

import android.util.Log

import kotlinx.coroutines.coroutineScope

/**
 * Collects key press events from the Taximeter's keyboard flow.
 *
 * Listens to the device's keyboard flow (`taximeterAPI.keyboardFlow`) and processes
 * each key event emitted. Logs the received key event and attempts to emit it
 * to the internal flow (`_keyboardFlow`).
 *
 * This function is designed to be called as part of the Taximeter's initialization process.
 *
 * @receiver The [DigitaxTaximeter] instance providing access to the key press flow.
 */
internal suspend fun DigitaxTaximeter.collectKeyboardFlow(): Nothing = coroutineScope {
    // Suspends until the keyboard flow completes or the calling scope is cancelled.
    taximeterAPI.getKeyboardFlow().collect { deviceKey ->
        Log.d("DigitaxTaximeter", "KeyboardFlow: $deviceKey")
        // tryEmit never suspends; its result is ignored, so a key is dropped when it cannot be
        // buffered.
        _keyboardFlow.tryEmit(deviceKey)
    }
}
