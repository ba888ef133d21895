/*
 * Fans out published events to subscribers whose registered class matches the event object's
 * runtime class. subscribeEvent adds a channel-backed subscriber to a shared list. onEvent filters
 * that list and sends the event into each match. unsubscribe removes the subscriber from the same
 * list, then closes its channel.
 */
package com.landavik.digitax.core.api

import com.landavik.digitax.core.misc.log
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlin.reflect.KClass

class EventSubscriberManagerImpl : EventSubscriberManager {

    companion object {
        private const val TAG = "EventSubscriberManagerImpl";
    }

    private val eventSubscribers = mutableListOf<EventSubscriberImpl<Any>>()

    override suspend fun onEvent(event: Event<Any>) {
        try {
            log.debug(TAG, "Got event! obj: ${event.obj}, managed: ${event.managed}")
            // Matching uses exact KClass equality, so a subscriber registered for a supertype or
            // interface gets nothing for subclass instances.
            val subs = eventSubscribers.filter { it.clazz == event.obj::class }
            subs.forEach {
                log.debug(TAG, "Send event to subscriber! ${event.obj}")
                it.send(event)
            }

        } catch (e: Exception) {
            // Any failure, including a send to a closed channel, is logged and not rethrown, and
            // subscribers after the failing one are skipped.
            val s = e.stackTraceToString()
            log.error(TAG, "onEvent(): Exception - $e\n$s")
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> subscribeEvent(clazz: KClass<T>): EventSubscription<T> {
        val sub = EventSubscriberImpl(clazz)
        eventSubscribers.add(sub as EventSubscriberImpl<Any>)

        return sub
    }


    inner class EventSubscriberImpl<T : Any>(internal val clazz: KClass<T>) : EventSubscription<T> {
        /**
         * Unlimited capacity keeps onEvent from waiting on a slow receiver.
         */
        private val _channel = Channel<Event<T>>(Channel.UNLIMITED)
        override val channel: ReceiveChannel<Event<T>>
            get() = _channel

        @Suppress("UNCHECKED_CAST")
        override fun unsubscribe() {
            (eventSubscribers as MutableCollection<EventSubscription<Any>>).remove(this as EventSubscription<Any>)
            log.debug(TAG, "Unsubscribe ${clazz.simpleName}")
            _channel.close()
        }

        suspend fun send(event: Event<T>) {
            _channel.send(event)
        }
    }
}
