/*
 * States of a terminal connection, from idle through connecting and disconnecting, where each
 * failure state carries a HipsException.
 */
package com.obdatra.sdk.core.internal.result

import com.obdatra.sdk.core.internal.model.HipsException

sealed class ConnectionResult {
    object Idle : ConnectionResult()
    object Connecting : ConnectionResult()
    object Connected : ConnectionResult()
    object Disconnecting : ConnectionResult()
    object Disconnected : ConnectionResult()
    data class ConnectionFailed(val error: HipsException) : ConnectionResult()
    /**
     * Carries the error together with an integer retries count.
     */
    data class ConnectionRetry(val error: HipsException, val retries: Int) : ConnectionResult()
    data class Failure(val error: HipsException) : ConnectionResult()
}
