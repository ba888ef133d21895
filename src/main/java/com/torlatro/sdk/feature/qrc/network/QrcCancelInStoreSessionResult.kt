/*
 * Data-free outcomes of cancelling an in-store session; any status code that isn't expected lands
 * in UnknownCode.
 */
package com.torlatro.sdk.feature.qrc.network

internal sealed class QrcCancelInStoreSessionResult {

    object SessionCancelled : QrcCancelInStoreSessionResult()
    object NotFound : QrcCancelInStoreSessionResult()
    object FeatureNotEnabledOrMissingPermission : QrcCancelInStoreSessionResult()
    object UnknownCode : QrcCancelInStoreSessionResult()
}
