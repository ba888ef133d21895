/*
 * A tree of tagged loggers: get builds a child whose tag appends a colon and the sub-tag, and a
 * child takes enabled and strategy from its parent until they are set locally. All priority
 * methods go through prepareLog, which writes through the resolved strategy only when enabled.
 */
package com.torlatro.sdk.commons.util

internal class LogImpl(
    private val tag: String,
    private val parentLog: Log? = null,
    private val factory: (String, Log) -> Log,
) : Log {

    private fun prepareLog(priority: Log.Priority, message: String?, throwable: Throwable?) {
        // Calls with neither a message nor a throwable are skipped; a null message with a
        // throwable is logged as an empty string.
        if (enabled && (throwable != null || message != null)) {
            strategy.log(priority, tag, message ?: "", throwable)
        }
    }

    override fun d(m: String?, t: Throwable?) {
        prepareLog(Log.Priority.DEBUG, m, t)
    }

    override fun e(m: String?, t: Throwable?) {
        prepareLog(Log.Priority.ERROR, m, t)
    }

    override fun get(subTag: String): Log = factory("$tag:$subTag", this)

    /**
     * Null means inherit from the parent; a root logger with no local value reports false.
     */
    private var _enabled: Boolean? = null
    override var enabled: Boolean
        get() = _enabled ?: parentLog?.enabled == true
        set(value) {
            _enabled = value
        }

    private var _strategy: Log.Strategy? = null
    override var strategy: Log.Strategy
        get() = _strategy ?: parentLog?.strategy ?: DEFAULT_LOG_STRATEGY
        set(value) {
            _strategy = value
        }

    override fun i(m: String?, t: Throwable?) {
        prepareLog(Log.Priority.INFO, m, t)
    }

    override fun v(m: String?, t: Throwable?) {
        prepareLog(Log.Priority.VERBOSE, m, t)
    }

    override fun w(m: String?, t: Throwable?) {
        prepareLog(Log.Priority.WARN, m, t)
    }

    override fun wtf(m: String?, t: Throwable?) {
        prepareLog(Log.Priority.ASSERT, m, t)
    }
}
