/*
 * Typed module lookup that throws IllegalStateException if the register is not a ModuleStore or
 * lacks the module.
 */
package com.torlatro.sdk.core

@Suppress("UNCHECKED_CAST")
inline fun <reified T : Module> Register.require(): T {
    return when(this){
        is ModuleStore -> {
            (fetch(T::class.java) as? T) ?: error("No module found for: ${T::class.java}")
        }
        else -> {
            error("Register is not implemented correctly.")
        }
    }
}
