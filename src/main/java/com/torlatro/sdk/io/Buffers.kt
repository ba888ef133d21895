/*
 * Formats a slice of a byte array as uppercase hex, two digits per byte.
 */
package com.torlatro.sdk.io

fun ByteArray.toHexString(offset: Int = 0, length: Int = size) = drop(offset).take(length)
    .joinToString(separator = "") { b -> (b.toInt() and 0xFF).toString(16).padStart(2, '0') }.uppercase()
