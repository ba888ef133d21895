/*
 * String key-value store; getOrPut fills a missing key from a generator.
 */
package com.torlatro.sdk.meta

interface Prefs {
    fun getString(key: String, defaultValue: String? = null): String?

    fun getOrPut(key: String, defaultValue: String? = null, generator: () -> String): String
}
