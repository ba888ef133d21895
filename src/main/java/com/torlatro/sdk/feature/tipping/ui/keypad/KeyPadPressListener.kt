/*
 * Single-method callback that the keypad view invokes with each pressed key.
 */
package com.torlatro.sdk.feature.tipping.ui.keypad

fun interface KeyPadPressListener {
    fun onKeyPadPress(key: KeyPad)
}
