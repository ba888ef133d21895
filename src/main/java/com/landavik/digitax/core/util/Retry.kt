package com.landavik.digitax.core.util

import com.landavik.digitax.core.misc.log
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

object Retry {

    // we build a receiver class which allow the block to control the retry process.
    // we allow for as many attempts as necessary up to a max attempts.
    // the block receiver allows us to change its attempt counter (used in logging) or immediately retry. We return on success or when attempts are exhausted.
    // We pass the caller a receiver class (RetryResult) which allows them to report success with an object (or not),
    // or to tell us to immediately retry the block (say the response is a known type and they want to just retry unconditionally)
    suspend fun <T> upTo(times: Int, block: suspend (RetryResult<T>) -> Unit): RetryResult<T> {
        // The block repeats until it reports success or failure, the attempt count reaches times,
        // or the coroutine is cancelled; a cancelled run returns an incomplete result.
        val retryResult = RetryResult<T>(times)
        while (coroutineContext.isActive) {
            retryResult.apply {
                attempt++
                try {
                    block(this)
                } catch (e: Exception) {
                    // An exception still uses up an attempt; it is only logged.
                    log.debug("Retry", "Got Exception retrying $attempt/$times\n${e.message}\n${e.stackTraceToString()}")
                }
                if (isComplete) return this
            }
        }
        return retryResult
    }

    class RetryResult<T>(private val attempts: Int) {

        var attempt = 0

        val isComplete get() = complete || attempt >= attempts

        private var complete = false

        val isSuccessful get() = successful

        var value: T? = null
            private set

        private var successful = false

        val progress get() = "$attempt/$attempts"

        fun success(obj: T? = null) {
            value = obj
            complete = true
            successful = true
        }

        fun fail() {
            complete = true
            successful = false
        }

        fun retry() {
            complete = false
            successful = false
        }

        /**
         * Returns value; block returns Nothing, so it has to throw when the run was not
         * successful.
         */
        fun onFail(block: () -> Nothing) = value.also {
            if (!successful) block()
        }
    }
}
