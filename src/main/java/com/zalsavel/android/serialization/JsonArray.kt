package com.zalsavel.android.serialization

class JsonArray : JsonElement() {
    /**
     * values wraps this same list, so later push and remove calls show through it.
     */
    private val _values = mutableListOf<JsonElement>()

    /**
     * Returns a read only [List] of elements in the `JsonArray`.
     */
    val values: List<JsonElement> = _values
    /**
     * Returns the value of the element at the specified index.
     */
    operator fun get(i: Int): JsonElement {
        // An index outside 0 until length throws IndexOutOfBoundsException, as do removeAt and
        // set.
        return _values[i]
    }
    /**
     * Returns the number of elements in the `JsonArray`.
     */
    val length: Int get() = _values.size
    /**
     * Adds the specified value to this `JsonArray`.
     */
    fun push(value: JsonElement): JsonArray {
        _values.add(value)
        return this
    }
    /**
     * Removes the first occurrence of the specified value in the `JsonArray`.
     */
    fun remove(value: JsonElement): JsonArray {
        // Matching uses equals. Nothing changes when the value is absent.
        _values.remove(value)
        return this
    }
    /**
     * Removes the element at the specified index.
     */
    fun removeAt(i: Int): JsonArray {
        _values.removeAt(i)
        return this
    }
    /**
     * Replaces the element at the specified position in this `JsonArray`
     * with the specified value.
     */
    operator fun set(i: Int, value: JsonElement) {
        _values[i] = value
    }

    override fun toString(): String {
        // Elements render through their own toString with no spaces, e.g. "[1,2]". An empty array
        // gives "[]".
        return _values.joinToString(prefix = "[", postfix = "]", separator = ",")
    }
}
