/*
 * Masks the sign-extended Short, so a Short of -1 is stored as 65535.
 */
package com.landavik.digitax.core.api.digitax.model

class UInt16(data: Short) : UNumber(data.toLong() and 0xFFFF)
