/*
 * Masks the sign-extended Byte, so a Byte of -1 is stored as 255.
 */
package com.landavik.digitax.core.api.digitax.model

class UInt8(data: Byte) : UNumber(data.toLong() and 0xff)
