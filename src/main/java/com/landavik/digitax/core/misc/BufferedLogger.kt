/*
 * Wraps another logger and keeps the most recent records in memory, readable through logBuffer.
 * Every non-local message is recorded whatever its level. Only messages passing the level
 * threshold, which is shared with the wrapped logger, are forwarded.
 */
package com.landavik.digitax.core.misc

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

class BufferedLogger(val logger: BaseLogger) : BaseLogger {
    /**
     * Keeps the last 200 records as replay cache. With no extra buffer and DROP_OLDEST, tryEmit
     * always succeeds, and the 201st record evicts the oldest.
     */
    private val logFlow = MutableSharedFlow<LoggerRecord>(
        200,
        extraBufferCapacity = 0,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val logBuffer: List<LoggerRecord>
        get() {
            return logFlow.replayCache
        }

    override fun checkAndLog(
        logLevel: Logger.Level,
        tag: String,
        e: Throwable?,
        localOnly: Boolean,
        block: () -> String
    ) {
        // Unlike the default, the message is built before any level check, so the buffer captures
        // every level.
        val block1 = block()
        val exceptionPart = if (e == null) "" else "\n" + e.stackTraceToString()
        logInternal(logLevel, tag, block1 + exceptionPart, localOnly)
    }

    override fun log(logLevel: Logger.Level, tag: String, str: String) {
        logFlow.tryEmit(LoggerRecord(logLevel, tag, str))
        if (shouldLog(logLevel)) {
            logger.log(logLevel, tag, str)
        }
    }

    override var currentLogLevel: Logger.Level
        get() = logger.currentLogLevel
        set(value) {
            logger.currentLogLevel = value
        }

    private fun logInternal(logLevel: Logger.Level, tag: String, str: String, localOnly: Boolean = false) {
        if (localOnly) {
            // Local records go directly to the wrapped logger's log, so they are neither buffered
            // nor checked against the level here.
            logger.log(logLevel, tag, str)
        } else {
            log(logLevel, tag, str)
        }
    }

    companion object {
        const val TAG = "Logger!"
    }
}
