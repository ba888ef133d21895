/*
 * Infix helpers let a Byte be or-ed or shifted as an Int or Long.
 */
@file:JvmName("EncodingKt")

package com.landavik.digitax.core.api.digitax.client

/**
 * toInt sign-extends, so a Byte of -1 sets all 32 bits.
 */
internal infix fun Int.or(b: Byte) = this or b.toInt()

private infix fun Long.or(b: Byte) = this or b.toLong()

private infix fun Long.or(i: Int) = this or i.toLong()

internal infix fun Byte.shl(i: Int) = toInt() shl i
