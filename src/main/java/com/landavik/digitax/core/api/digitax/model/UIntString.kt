/*
 * Parses a decimal string with toLong, which throws on non-numeric text; ZERO and ONE are shared
 * instances.
 */
package com.landavik.digitax.core.api.digitax.model

class UIntString(data: String) : UNumber(data.toLong()) {
    companion object {
        val ZERO = UIntString("0")
        val ONE = UIntString("1")
    }
}
