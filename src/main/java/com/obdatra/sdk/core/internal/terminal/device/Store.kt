/*
 * Shared contract: save a string under an optional path, and load a typed result.
 */
package com.obdatra.sdk.core.internal.terminal.device

interface Store<T> {
    fun save(value: String?, path: String? = null)
    fun load(path: String? = null): T
}
