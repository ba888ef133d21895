@file:JvmName("ContinuationsKt")

package com.torlatro.sdk.feature.cardreader.readers.extensions

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Lets racing callbacks each try to resume; only the first resume takes effect.
 */
internal fun <T> Continuation<T>.safeResume(value: T) {
    try {
        resume(value)
    } catch (e: IllegalStateException) {
        // Ignored: the continuation may already have been resumed.
    }
}
