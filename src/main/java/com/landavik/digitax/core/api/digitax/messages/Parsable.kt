/*
 * Contract for types that report a byte count and parse a ByteArray into a value.
 */
package com.landavik.digitax.core.api.digitax.messages

interface Parsable {
    fun byteCount(): Int
    fun parse(byteArray: ByteArray): Any
}
