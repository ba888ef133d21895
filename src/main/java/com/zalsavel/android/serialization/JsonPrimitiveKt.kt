/*
 * Converts a stored value to one numeric type. Known boxed number types use Kotlin's conversions,
 * which truncate toward zero. Anything else is parsed from its toString text, so a non-numeric
 * string throws NumberFormatException.
 */
package com.zalsavel.android.serialization

import java.math.BigDecimal

/**
 * Double and Float go through their text, so 0.1 becomes exactly 0.1 rather than its binary
 * expansion; Short has no branch and is parsed from its text.
 */
internal fun Any.asBigDecimal() =
    when (this) {
        is BigDecimal -> this
        is Double -> BigDecimal(toString())
        is Float -> BigDecimal(toString())
        is Long -> BigDecimal.valueOf(this)
        is Int -> BigDecimal.valueOf(this.toLong())
        else -> BigDecimal(toString())
    }

internal fun Any.asDouble() =
    when (this) {
        is Double -> this
        is Float -> this.toDouble()
        is Long -> this.toDouble()
        is Int -> this.toDouble()
        is Short -> this.toDouble()
        is BigDecimal -> this.toDouble()
        else -> toString().toDouble()
    }

internal fun Any.asFloat() =
    when (this) {
        is Float -> this
        is Long -> this.toFloat()
        is Int -> this.toFloat()
        is Double -> this.toFloat()
        is Short -> this.toFloat()
        is BigDecimal -> this.toFloat()
        else -> toString().toFloat()
    }

/**
 * NaN becomes 0, out-of-range floating values clamp to the Int bounds, and Long keeps only its low
 * 32 bits.
 */
internal fun Any.asInt() =
    when (this) {
        is Int -> this
        is Long -> this.toInt()
        is Float -> this.toInt()
        is Double -> this.toInt()
        is Short -> this.toInt()
        is BigDecimal -> this.toInt()
        else -> toString().toInt()
    }

internal fun Any.asLong() =
    when (this) {
        is Long -> this
        is Int -> this.toLong()
        is Float -> this.toLong()
        is Double -> this.toLong()
        is Short -> this.toLong()
        is BigDecimal -> this.toLong()
        else -> toString().toLong()
    }

/**
 * Wider types pass through Int first and keep the low 16 bits: 70000.0 gives 70000, then 4464.
 */
internal fun Any.asShort() =
    when (this) {
        is Short -> this
        is Double -> this.toInt().toShort()
        is Float -> this.toInt().toShort()
        is Long -> this.toInt().toShort()
        is Int -> this.toShort()
        is BigDecimal -> this.toShort()
        else -> toString().toShort()
    }
