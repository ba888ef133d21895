/*
 * Maps module classes to single instances and starts or stops them together; a module added after
 * start is started at once.
 */
package com.torlatro.sdk.core

class ModuleStore : Register {
    private val register = mutableMapOf<Class<out Module>, Module>()

    @Volatile
    private var started = false

    internal fun <T : Module> add(clz: Class<T>, impl: T) {
        // Adding the same class again replaces the old instance without stopping it.
        register[clz] = impl
        if (started) {
            impl.start()
        }
    }

    fun <T : Module> fetch(clz: Class<T>): Module? {
        return register[clz]
    }

    internal fun start() {
        register.forEach {
            it.value.start()
        }
        started = true
    }

    internal fun stop() {
        started = false
        register.forEach {
            it.value.stop()
        }
    }
}
