/*
 * Wraps one scalar value for JSON output. Every typed constructor funnels into the Any
 * constructor, which stores the value unchanged. The as getters convert it on demand through the
 * Any extensions, so JsonPrimitive(3.9).asInt yields 3 and JsonPrimitive("42").asInt parses the
 * text to 42.
 */
package com.zalsavel.android.serialization

import java.math.BigDecimal

class JsonPrimitive : JsonElement {
    internal val value: Any

    constructor(value: Boolean) : this(value as Any)
    constructor(value: Int) : this(value as Any)
    constructor(value: Long) : this(value as Any)
    constructor(value: Double) : this(value as Any)
    constructor(value: Float) : this(value as Any)
    constructor(value: Short) : this(value as Any)
    constructor(value: String) : this(value as Any)
    constructor(value: BigDecimal) : this(value as Any)

    constructor(value: Any) {
        this.value = value
    }

    val asString: String
        get() = value.toString()

    /**
     * Only the text "true", in any case, gives true; any other value gives false rather than an
     * error.
     */
    val asBoolean: Boolean
        get() = value.toString().toBoolean()

    val asInt: Int
        get() = value.asInt()

    val asLong: Long
        get() = value.asLong()

    val asDouble: Double
        get() = value.asDouble()

    val asFloat: Float
        get() = value.asFloat()

    val asShort: Short
        get() = value.asShort()

    val asBigDecimal: BigDecimal
        get() = value.asBigDecimal()


    /**
     * Strings are wrapped in quotes, with each double quote escaped by a backslash; other values
     * print as their own text.
     */
    override fun toString() =
        when (value) {
            is String -> "\"${value.replace("\"", "\\\"")}\""
            else -> value.toString()
        }
}
