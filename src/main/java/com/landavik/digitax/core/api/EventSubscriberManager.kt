/*
 * Contract for publishing events and handing out per-class subscriptions that receive them.
 */
package com.landavik.digitax.core.api

import kotlin.reflect.KClass

interface EventSubscriberManager {
    suspend fun onEvent(event: Event<Any>)
    fun <T : Any> subscribeEvent(clazz: KClass<T>): EventSubscription<T>
}
