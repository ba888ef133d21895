/*
 * Describes one key press: its kind and, for RAW keys, its digit.
 */
package com.torlatro.sdk.feature.tipping.ui.keypad

import com.torlatro.sdk.feature.tipping.core.KeyPadType

class KeyPad(
    val type: KeyPadType,
    val value: Int
) {
    constructor(type: KeyPadType) : this(type, 0)

    constructor(value: Int) : this(KeyPadType.RAW, value)
}
