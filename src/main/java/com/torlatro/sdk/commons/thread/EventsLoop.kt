package com.torlatro.sdk.commons.thread

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * A single thread that runs posted blocks in order. Scheduled blocks are keyed by a tag, so a
 * later schedule or cancel with the same tag reaches the same pending block.
 */
interface EventsLoop {

    fun post(block: () -> Unit)

    fun schedule(tag: String, delay: Long, unit: TimeUnit, block: () -> Unit)

    fun cancel(tag: String)

    companion object {

        /**
         * Runs on the application's main thread.
         */
        val main: EventsLoop by lazy { HandlerEventsLoop(Handler(Looper.getMainLooper())) }

        val background: EventsLoop by lazy { create("background") }

        fun create(name: String): EventsLoop {
            val thread = MonitoredThreads.handlerThread("events-loop-$name")
            thread.start()
            return HandlerEventsLoop(Handler(thread.looper))
        }
    }
}

internal class HandlerEventsLoop(private val handler: Handler) : EventsLoop {

    override fun post(block: () -> Unit) {
        handler.post(block)
    }

    override fun schedule(tag: String, delay: Long, unit: TimeUnit, block: () -> Unit) {
        val token = tag.intern()
        handler.removeCallbacksAndMessages(token)
        handler.postAtTime(block, token, SystemClock.uptimeMillis() + unit.toMillis(delay))
    }

    override fun cancel(tag: String) {
        handler.removeCallbacksAndMessages(tag.intern())
    }
}

/**
 * Coroutines dispatched here run on the loop's thread.
 */
fun EventsLoop.asDispatcher(): CoroutineDispatcher = object : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        post { block.run() }
    }
}
