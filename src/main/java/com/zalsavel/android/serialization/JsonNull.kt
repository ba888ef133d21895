/*
 * JSON null; every instance equals every other and prints as null.
 */
package com.zalsavel.android.serialization

class JsonNull : JsonElement() {
    override fun equals(other: Any?): Boolean = other is JsonNull

    override fun hashCode(): Int = 0

    override fun toString(): String = "null"
}
