package com.torlatro.sdk.commons.thread

import android.os.HandlerThread
import com.torlatro.sdk.commons.util.Log

/**
 * Threads of the SDK: an uncaught error is logged under the thread's name before the thread ends.
 */
object MonitoredThreads {

    private val logger: Log by lazy { Log.get("MonitoredThreads") }

    private val handler = Thread.UncaughtExceptionHandler { thread, error ->
        logger.e("Uncaught error in ${thread.name}", error)
    }

    fun thread(name: String, daemon: Boolean = false, block: () -> Unit): Thread =
        Thread(block, name).apply {
            isDaemon = daemon
            uncaughtExceptionHandler = handler
        }

    fun handlerThread(name: String): HandlerThread =
        HandlerThread(name).apply {
            uncaughtExceptionHandler = handler
        }
}
