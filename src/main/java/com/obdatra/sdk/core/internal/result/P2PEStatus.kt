/*
 * Holds three readiness flags: PIN ready, SRED ready and initialized.
 */
package com.obdatra.sdk.core.internal.result

data class P2PEStatus(
    val isPINReady: Boolean,
    val isSREDReady: Boolean,
    val isInitialized: Boolean
)
