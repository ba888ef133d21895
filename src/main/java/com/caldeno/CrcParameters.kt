package com.caldeno

/**
 * The parameters of one CRC algorithm: width in bits, polynomial, initial register value, whether
 * input bytes and the result are bit-reflected, and the value xor-ed into the result.
 */
class CrcParameters(
    val width: Int,
    val polynomial: Long,
    val init: Long,
    val reflectIn: Boolean,
    val reflectOut: Boolean,
    val xorOut: Long,
)
