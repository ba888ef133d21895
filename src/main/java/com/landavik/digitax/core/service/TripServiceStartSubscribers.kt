package com.landavik.digitax.core.service

import kotlinx.coroutines.CoroutineScope

// Coroutine body launched during TripService initialisation to start its subscribers.
internal class TripServiceStartSubscribers(
    private val service: TripService,
) {
    /**
     * The launching coroutine stays busy until startSubscribers returns.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        service.startSubscribers()
    }
}
