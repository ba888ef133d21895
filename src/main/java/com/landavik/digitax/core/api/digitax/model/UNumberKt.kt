package com.landavik.digitax.core.api.digitax.model

/**
 * To `UInt8`
 *
 * Value of this will be converted to 'unsigned', but bits above the lowest 8 will be chopped
 * off.
 */
internal fun Int.toUInt8(): UInt8 {
    // Bits above 8 are lost, e.g. 300 gives 44.
    return UInt8(this.toByte())
}

/**
 * To `UInt16`
 *
 * Value of this will be converted to 'unsigned', but bits above the lowest 16 will be
 * chopped off.
 */
internal fun Int.toUInt16(): UInt16 {
    // Bits above 16 are lost, e.g. 70000 gives 4464.
    return UInt16(this.toShort())
}

/**
 * To `UInt32`
 *
 * Value of this Integer will be converted to 'unsigned'.
 */
internal fun Int.toUInt32(): UInt32 {
    // Negative values wrap, e.g. -1 gives 4294967295.
    return UInt32(this)
}

/**
 * To `UIntString`
 *
 * Value of this Integer is passed on through its decimal string representation.
 */
internal fun Int.toUIntString(): UIntString {
    // The sign is kept, e.g. -5 stays -5.
    return UIntString(this.toString())
}
