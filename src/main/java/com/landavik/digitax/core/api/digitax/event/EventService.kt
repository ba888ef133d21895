/*
 * Drains the repository's queue to the backend one event at a time, oldest first. run peeks at the
 * head, sends it and pops it only after a successful send, so a failed send retries the same
 * event. Each HttpApiException adds a growing pause, and a success resets it. When the queue is
 * empty, run waits for the next emission on newEvents and then peeks again.
 */
package com.landavik.digitax.core.api.digitax.event

import com.landavik.digitax.core.api.digitax.backend.DigitaxServiceApi
import com.landavik.digitax.core.api.digitax.backend.HttpApiException
import com.landavik.digitax.core.misc.log
import com.landavik.digitax.core.misc.measureAndPrintTime
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class EventService(
    private val digitaxApi: DigitaxServiceApi,
    val eventRepository: EventRepository = EventRepositoryInMemory(),
) {
    private var fallbackCount = 0
    private val maxFallbackDelay = 60_000L
    private val fallbackDelay = 6_000L

    /**
     * Each consecutive failure waits 6 s times the failure count (6, 12, 18 s and so on), capped
     * at 60 s from the tenth failure; reset only zeroes the count and returns without waiting.
     */
    private suspend fun delayWithFallback(reset: Boolean = false) {
        if (reset) {
            fallbackCount = 0
            return
        }
        delay(
            minOf(
                fallbackDelay * ++fallbackCount,
                maxFallbackDelay
            )
        )
    }

    suspend fun run() = coroutineScope {
        log.debugLocal(TAG, "$TAG: Started")

        while (coroutineContext.isActive) {
            val bytesEvent =
                measureAndPrintTime("EventLogger[peekEvent]") { eventRepository.peekEvent() }

            if (bytesEvent == null) {
                // There is no event in the local storage, wait for a new event to appear.
                log.debugLocal(TAG, "$TAG: All events sent, waiting for new events...")

                // Just wait for the first event
                val waiter = launch(start = CoroutineStart.UNDISPATCHED) {
                    eventRepository.newEvents.take(1).collect()
                }
                // The waiter is started undispatched, so it subscribes to newEvents before this
                // second peek. An event pushed after the first peek is found here instead of being
                // missed, and one pushed later wakes the waiter.
                if (eventRepository.peekEvent() != null) {
                    waiter.cancel()
                } else {
                    waiter.join()
                }

                continue
            }

            log.debugLocal(TAG, "$TAG: Trying to send event")

            try {
                measureAndPrintTime("EventLogger[sendEvent]") {
                    digitaxApi.sendEvent(bytesEvent)
                }

                // Successfully sent, remove the event
                measureAndPrintTime("EventLogger[popEvent]") {
                    eventRepository.popEvent()
                }

                delayWithFallback(reset = true)
            } catch (e: HttpApiException) {
                log.debugLocal(TAG, "$TAG: Error sending event.\n${e.stackTraceToString()}")
                delayWithFallback()
            }
        }
    }

    suspend fun pushEvent(jsonEvent: String) {
        eventRepository.pushEvent(jsonEvent)
    }

    companion object {
        const val TAG = "EventService"
    }
}
