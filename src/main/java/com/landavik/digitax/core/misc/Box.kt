/*
 * Wraps a nullable value: get throws NullPointerException when it is null, and orElseGet runs its
 * block only then.
 */
package com.landavik.digitax.core.misc

data class Box<T>(val value: T? = null) {
    val isEmpty: Boolean get() = value == null
    val isNotEmpty: Boolean get() = value != null
    fun get() = value ?: throw NullPointerException("Value is null")
    fun orElseGet(block: () -> T) = value ?: block()
}
