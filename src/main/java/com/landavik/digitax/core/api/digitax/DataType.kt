/*
 * Value encodings with their byte sizes; each Bool entry occupies one byte and selects a single
 * bit through mask.
 */
package com.landavik.digitax.core.api.digitax

enum class DataType(val size: Int, val mask: Int = 0) {
    Byte(1),
    Short(2),
    UInt3(3),
    UInt(4),
    Bool1(1, 1 shl 0),
    Bool2(1, 1 shl 1),
    Bool3(1, 1 shl 2),
    Bool4(1, 1 shl 3),
    Bool5(1, 1 shl 4),
    Bool6(1, 1 shl 5),
    Bool7(1, 1 shl 6),
    Bool8(1, 1 shl 7)
}
