package com.torlatro.sdk.meta

import java.util.UUID

/**
 * The session id is made once and then kept in [prefs], so it stays the same across restarts.
 */
class Sessions(private val prefs: Prefs) {
    val sessionId: String
        get() = prefs.getOrPut(KEY_SESSION_ID) { UUID.randomUUID().toString() }

    private companion object {
        const val KEY_SESSION_ID = "sessionId"
    }
}
