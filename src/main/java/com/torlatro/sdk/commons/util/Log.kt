package com.torlatro.sdk.commons.util

/**
 * Tagged logger of the SDK. Sub-loggers nest their tags under the root tag [TAG].
 */
interface Log {

    var enabled: Boolean

    var strategy: Strategy

    fun v(m: String?, t: Throwable? = null)

    fun d(m: String?, t: Throwable? = null)

    fun i(m: String?, t: Throwable? = null)

    fun w(m: String?, t: Throwable? = null)

    fun e(m: String?, t: Throwable? = null)

    fun wtf(m: String?, t: Throwable? = null)

    operator fun get(subTag: String): Log

    enum class Priority {
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR,
        ASSERT,
    }

    fun interface Strategy {
        fun log(priority: Priority, tag: String, message: String, error: Throwable?)
    }

    companion object {
        private val factory: (String, Log) -> Log = { tag, parent -> LogImpl(tag, parent, factory) }

        /**
         * The root of every logger; its settings are inherited by all loggers got from it.
         */
        val root: Log by lazy { LogImpl(TAG, null, factory) }

        operator fun get(tag: String): Log = root.get(tag)
    }
}
