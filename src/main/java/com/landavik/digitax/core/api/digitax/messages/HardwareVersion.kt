/*
 * Lists the hardware models a taximeter can report, with parse mapping a raw byte to one of them.
 */
package com.landavik.digitax.core.api.digitax.messages

enum class HardwareVersion {
    F1Plus,
    F3Plus,
    F1Embedded,
    M1,
    ForceOne,
    XOne,
    XOneAndroid,
    M1Mdt,
    M1Plus,
    F4;


    companion object {
        /**
         * Codes 0 to 9 follow declaration order. toInt sign-extends, so bytes from 0x80 up turn
         * negative and, like 10 or more, throw.
         */
        fun parse(value: Byte): HardwareVersion {
            return when (value.toInt()) {
                0 -> F1Plus
                1 -> F3Plus
                2 -> F1Embedded
                3 -> M1
                4 -> ForceOne
                5 -> XOne
                6 -> XOneAndroid
                7 -> M1Mdt
                8 -> M1Plus
                9 -> F4
                else -> throw IllegalArgumentException("Invalid hardware version value $value")
            }
        }
    }
}
