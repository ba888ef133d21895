/*
 * A mutable JSON object that keeps insertion order; put and remove return the object for chaining,
 * and toString writes compact JSON.
 */
package com.zalsavel.android.serialization

/**
 * A JSON object; keys keep the order they were first put in.
 */
class JsonObject : JsonElement() {
    private val _values = linkedMapOf<String, JsonElement>()

    /**
     * A read-only view of the backing map, so later puts show through.
     */
    val values: Map<String, JsonElement> = _values

    operator fun get(key: String): JsonElement? = _values[key]

    fun put(key: String, value: JsonElement): JsonObject {
        _values[key] = value
        return this
    }

    fun remove(key: String): JsonObject {
        _values.remove(key)
        return this
    }

    override fun toString(): String =
        _values.entries.joinToString(prefix = "{", postfix = "}", separator = ",") { (key, value) ->
            "${JsonPrimitive(key)}:$value"
        }
}
