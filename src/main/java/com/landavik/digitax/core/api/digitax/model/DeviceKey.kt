/*
 * Encodes taximeter key presses as a single byte whose bits are the chosen keys' values added
 * together.
 */
package com.landavik.digitax.core.api.digitax.model

enum class DeviceKey {
    OP,
    K1,
    K2,
    K3,
    K4,
    LongPress;

    fun toInt(): Int {
        return when (this) {
            OP -> 0x01
            K1 -> 0x10
            K2 -> 0x08
            K3 -> 0x04
            K4 -> 0x02
            LongPress -> LONG_PRESS
        }
    }

    companion object {
        private const val LONG_PRESS = 0x80
        fun press(vararg deviceKeys: DeviceKey): Byte {
            var i = 0
            for (deviceKey in deviceKeys) {
                i += deviceKey.toInt()
            }
            return i.toByte()
        }

        /**
         * Adds the 0x80 flag to the summed keys, e.g. longPress(OP, K1) = 0x01 + 0x10 + 0x80 =
         * 0x91, which as a Byte is -111.
         */
        fun longPress(vararg deviceKeys: DeviceKey): Byte {
            var i = 0
            for (deviceKey in deviceKeys) {
                i += deviceKey.toInt()
            }
            i += LONG_PRESS
            return i.toByte()
        }
    }
}
