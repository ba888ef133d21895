/*
 * Holds a dev-mode flag set once by the first create call; later calls return early, so isEnabled
 * keeps that first value.
 */
package com.torlatro.sdk.commons.util

interface DevMode {

    fun isEnabled(): Boolean

    companion object : DevMode {
        private var started = false
        private var _isEnabled: Boolean = false

        override fun isEnabled() = _isEnabled

        fun create(enabled: Boolean = false) {
            if (started) return
            started = true
            _isEnabled = enabled
        }
    }
}
