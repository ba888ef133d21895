/*
 * Decodes a sensor byte: 0x00 is Inactive, 0x01 is Active, and any other byte throws
 * IllegalArgumentException.
 */
package com.landavik.digitax.core.api.digitax.model

enum class MeterSensor {
    Inactive,
    Active;

    val isActive get() = this == Active
    val isNotActive get() = this != Active

    companion object {
        fun fromByte(value: Byte) = when (value) {
            0x00.toByte() -> Inactive
            0x01.toByte() -> Active
            else -> throw IllegalArgumentException("Invalid sensor data: $value")
        }
    }
}
