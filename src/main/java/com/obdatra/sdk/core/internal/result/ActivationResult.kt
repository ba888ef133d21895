/*
 * Defines the closed set of states an activation can report, so a when over ActivationResult can
 * cover every case without an else branch. Object states carry no data, while data class states
 * carry the values of their step, such as the received code, the time left or the error.
 */
package com.obdatra.sdk.core.internal.result

import com.obdatra.sdk.core.internal.model.HipsException

/**
 * State machine of activation flow from start to completion (or error)
 */
sealed class ActivationResult {
    object Idle: ActivationResult()
    object Initializing: ActivationResult()
    object InProgress: ActivationResult()
    internal data class FileResult(val bytes: ByteArray?, val fileName: String, val index: Int, val total: Int)
        : ActivationResult()
    object SendingActivationRequest: ActivationResult()
    data class OnConnectionResult(val connectionResult: ConnectionResult): ActivationResult()
    /**
     * The timeout here is given in seconds, while TimerUpdated reports milliseconds.
     */
    data class CodeReceived(val activationToken: String, val activationCode: String, val timeoutInSeconds: Long)
        : ActivationResult()
    data class TimerUpdated(val timeLeftMs:Long): ActivationResult()
    object TimerExpired: ActivationResult()
    data class Complete(val activationToken: String): ActivationResult()
    object Aborting: ActivationResult()
    data class Failure(val error: HipsException): ActivationResult()
}
