/*
 * Provides default implementations of every Logger level method, all funnelling into checkAndLog.
 * checkAndLog filters by level, builds the message and hands the finished text to the single
 * abstract log method. Implementers supply only log and currentLogLevel, and since the threshold
 * is read on each call, changing it takes effect at once. The string overloads wrap their text in
 * a lambda so both overload families share one path.
 */
package com.landavik.digitax.core.misc

interface BaseLogger : Logger {

    /**
     * Threshold used by shouldLog; a message at a level ordered below it is dropped.
     */
    var currentLogLevel: Logger.Level

    /**
     * Receives the final text, including any stack trace, and implementations decide where it
     * goes.
     */
    fun log(logLevel: Logger.Level, tag: String, str: String)

    /**
     * The block runs only when the level passes, so callers of the lambda overloads pay nothing to
     * format messages that would be dropped. A non-null throwable appends a newline and its full
     * stack trace after the message.
     */
    fun checkAndLog(
        logLevel: Logger.Level,
        tag: String,
        e: Throwable? = null,
        localOnly: Boolean = false,
        block: () -> String
    ) {
        if (shouldLog(logLevel)) {
            val message = block()
            val exceptionPart = if (e == null) "" else "\n" + e.stackTraceToString()
            log(logLevel, tag, message + exceptionPart)
        }
    }

    /**
     * Relies on the ordering of Logger.Level: a level passes when it equals or ranks above
     * currentLogLevel.
     */
    fun shouldLog(logLevel: Logger.Level) = logLevel >= currentLogLevel

    override fun debug(tag: String, str: String, e: Throwable?) =
        checkAndLog(Logger.Level.Debug, tag, e) { str }

    override fun info(tag: String, str: String, e: Throwable?) =
        checkAndLog(Logger.Level.Info, tag, e) { str }

    override fun verbose(tag: String, str: String, e: Throwable?) =
        checkAndLog(Logger.Level.Verbose, tag, e) { str }

    override fun warn(tag: String, str: String, e: Throwable?) =
        checkAndLog(Logger.Level.Warning, tag, e) { str }

    override fun error(tag: String, str: String, e: Throwable?) =
        checkAndLog(Logger.Level.Error, tag, e) { str }

    override fun debug(tag: String, e: Throwable?, block: () -> String) =
        checkAndLog(Logger.Level.Debug, tag, e, block = block)

    override fun info(tag: String, e: Throwable?, block: () -> String) =
        checkAndLog(Logger.Level.Info, tag, e, block = block)

    override fun verbose(tag: String, e: Throwable?, block: () -> String) =
        checkAndLog(Logger.Level.Verbose, tag, e, block = block)

    override fun warn(tag: String, e: Throwable?, block: () -> String) =
        checkAndLog(Logger.Level.Warning, tag, e, block = block)

    override fun error(tag: String, e: Throwable?, block: () -> String) =
        checkAndLog(Logger.Level.Error, tag, e, block = block)

    /**
     * The Local variants pass true for localOnly, and implementations that override checkAndLog
     * can use it to pick a different destination.
     */
    override fun debugLocal(tag: String, str: String, e: Throwable?) =
        checkAndLog(Logger.Level.Debug, tag, e, true) { str }

    override fun infoLocal(tag: String, str: String, e: Throwable?) =
        checkAndLog(Logger.Level.Info, tag, e, true) { str }

    override fun verboseLocal(tag: String, str: String, e: Throwable?) =
        checkAndLog(Logger.Level.Verbose, tag, e, true) { str }

    override fun warnLocal(tag: String, str: String, e: Throwable?) =
        checkAndLog(Logger.Level.Warning, tag, e, true) { str }

    override fun errorLocal(tag: String, str: String, e: Throwable?) =
        checkAndLog(Logger.Level.Error, tag, e, true) { str }

    override fun debugLocal(tag: String, e: Throwable?, block: () -> String) =
        checkAndLog(Logger.Level.Debug, tag, e, true, block)

    override fun infoLocal(tag: String, e: Throwable?, block: () -> String) =
        checkAndLog(Logger.Level.Info, tag, e, true, block)

    override fun verboseLocal(tag: String, e: Throwable?, block: () -> String) =
        checkAndLog(Logger.Level.Verbose, tag, e, true, block)

    override fun warnLocal(tag: String, e: Throwable?, block: () -> String) =
        checkAndLog(Logger.Level.Warning, tag, e, true, block)

    override fun errorLocal(tag: String, e: Throwable?, block: () -> String) =
        checkAndLog(Logger.Level.Error, tag, e, true, block)
}
