package com.torlatro.sdk.core.context

import java.util.concurrent.ConcurrentHashMap

/**
 * SDK-wide lookup of shared objects. Features register entries while the SDK is configured
 * (through [Initializer]); screens built by the system (view models, views) read them with [get].
 */
object TorlatroGlobalContext {

    /**
     * The values a lookup passes on to a factory entry.
     */
    class Parameters(private val values: List<Any?>) {
        @Suppress("UNCHECKED_CAST")
        fun <T> elementAt(index: Int): T = values[index] as T
    }

    private class Entry(val single: Boolean, val provider: (TorlatroGlobalContext, Parameters) -> Any?) {
        @Volatile
        var instance: Any? = null
    }

    private val entries = ConcurrentHashMap<KeyTag<*>, Entry>()

    @Volatile
    private var sealed = false

    class Initializer internal constructor() {

        /**
         * The provider runs once, on the first lookup; every lookup gets that same instance.
         */
        fun <T> single(key: KeyTag<T>, provider: (TorlatroGlobalContext, Parameters) -> T) = register(key, true, provider)

        /**
         * The provider runs on every lookup.
         */
        fun <T> factory(key: KeyTag<T>, provider: (TorlatroGlobalContext, Parameters) -> T) = register(key, false, provider)

        /**
         * After sealing no entry can be added any more.
         */
        fun seal() {
            sealed = true
        }

        private fun register(key: KeyTag<*>, single: Boolean, provider: (TorlatroGlobalContext, Parameters) -> Any?) {
            check(!sealed) { "TorlatroGlobalContext is sealed, cannot register $key" }
            entries[key] = Entry(single, provider)
        }
    }

    fun initialize(): Initializer = Initializer()

    /**
     * Throws IllegalStateException when nothing is registered under [key].
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: KeyTag<T>, parameters: (() -> List<Any?>)?): T {
        val entry = entries[key] ?: throw IllegalStateException("Nothing registered for $key")
        val params = Parameters(parameters?.invoke() ?: emptyList())
        if (!entry.single) return entry.provider(this, params) as T
        return synchronized(entry) {
            entry.instance ?: entry.provider(this, params).also { entry.instance = it }
        } as T
    }
}
