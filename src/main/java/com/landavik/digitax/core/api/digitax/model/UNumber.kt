/*
 * Wraps a Long so that the subclasses act as Number. Narrowing conversions keep only the low bits,
 * and equals matches another UNumber or an Int with the same value. The Int extensions narrow
 * first and then mask: 300.toUInt8() truncates to the byte 44, and (-1).toUInt16() gives 65535.
 */
package com.landavik.digitax.core.api.digitax.model

abstract class UNumber(val data: Long) : Number() {

    override fun toByte(): Byte {
        return data.toByte()
    }

    override fun toDouble(): Double {
        return data.toDouble()
    }

    override fun toFloat(): Float {
        return data.toFloat()
    }

    override fun toInt(): Int {
        return data.toInt()
    }

    override fun toLong(): Long {
        return data
    }

    override fun toShort(): Short {
        return data.toShort()
    }

    override fun toChar(): Char {
        return data.toInt().toChar()
    }

    override fun toString(): String {
        return data.toString()
    }

    override fun hashCode(): Int {
        return data.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        when (other) {
            is Int -> return other.toLong() == data
            is UNumber -> return data == other.data
            else -> return false
        }
    }
}

fun Int.toUInt8(): UInt8 = UInt8(this.toByte())

fun Int.toUInt16(): UInt16 = UInt16(this.toShort())

fun Int.toUInt32(): UInt32 = UInt32(this)

fun Long.toUInt32(): UInt32 = UInt32(this.toInt())

fun Int.toUIntString(): UIntString = UIntString(this.toString())

/**
 * A null receiver gives four zeros; any other value gives lowercase hex padded to four digits, so
 * 255 gives 00ff.
 */
fun UInt16?.toHex(): String {
    if (this == null) {
        return "0000"
    }
    return "%04x".format(this.toLong())
}

/**
 * The Java names of the Number conversions, as the message classes call them.
 */
fun Number.longValue(): Long = toLong()

fun Number.intValue(): Int = toInt()

fun Number.byteValue(): Byte = toByte()
