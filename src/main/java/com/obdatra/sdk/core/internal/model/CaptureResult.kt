/*
 * Sealed capture states: idle, in progress, or a finished transaction or failure wrapping
 * HipsUiTransaction results.
 */
package com.obdatra.sdk.core.internal.model

import com.obdatra.sdk.core.internal.result.HipsUiTransaction

sealed class CaptureResult {
    object Idle : CaptureResult()
    data class CaptureTransaction(val captureResult: HipsUiTransaction.Result.Transaction) : CaptureResult()
    data class Failure(val captureFailure: HipsUiTransaction.Result.Failed) : CaptureResult()
    object CaptureInProgress : CaptureResult()
}
