/*
 * Runs block until it returns, catching each Exception and rerunning it. After max attempts in
 * total the last exception is rethrown, so with max 3 the third failure propagates, and with max 1
 * the first does.
 */
package com.landavik.digitax.core.util

import com.landavik.digitax.core.misc.log

suspend fun <T : Any> retry(max: Int, stacktrace: Boolean = true, block: suspend () -> T): T {
    var attempt = 0
    while (true) {
        try {
            return block()
        } catch (e: Exception) {
            if (attempt < max - 1) {
                if (stacktrace) {
                    log.debug("Retry", "Retry failed on attempt $attempt of $max with ${e.message}")
                    e.printStackTrace()
                }
                attempt++
            } else {
                throw e
            }
        }
    }
}
