/*
 * Typed configuration lookups by key; every default implementation ignores the key and returns the
 * given default value.
 */
package com.torlatro.sdk.commons.util

interface ExternalConfig {
    fun getString(key: String, defValue: String): String = defValue
    fun getInt(key: String, defValue: Int): Int = defValue
    fun getBoolean(key: String, defValue: Boolean): Boolean = defValue

    fun <T : Enum<T>> getEnum(key: String, type: Class<T>, defValue: T): T = defValue
}
