/*
 * Data-free outcomes of checking a pending activation; Retry stands for the 408 and 504 timeout
 * codes.
 */
package com.torlatro.sdk.feature.qrc.network

internal sealed class QrcCheckActivationResult {

    object Activated : QrcCheckActivationResult()
    object FeatureNotEnabled : QrcCheckActivationResult()
    object Retry : QrcCheckActivationResult()
    object NotFound : QrcCheckActivationResult()
    object SellerDataError : QrcCheckActivationResult()
    object BackendError : QrcCheckActivationResult()
}
