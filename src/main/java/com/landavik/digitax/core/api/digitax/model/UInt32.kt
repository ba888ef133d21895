/*
 * Masks the sign-extended Int, so an Int of -1 is stored as 4294967295.
 */
package com.landavik.digitax.core.api.digitax.model

class UInt32(data: Int) : UNumber(data.toLong() and 0xFFFFFFFF)
