/*
 * Suspends until the merchant flow yields LoggedIn and returns its userId, or null if none arrives
 * within 10 seconds.
 */
package com.torlatro.sdk.core.user

import com.torlatro.sdk.core.auth.Merchant
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

suspend fun UserModule.awaitUserId(): String? {
    return withTimeoutOrNull(10_000) {
        merchant.filterIsInstance<Merchant.LoggedIn>().first().userId
    }
}
