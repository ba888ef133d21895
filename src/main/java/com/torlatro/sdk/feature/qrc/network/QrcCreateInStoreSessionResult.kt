/*
 * Outcomes of creating an in-store session. Only SessionCreated carries data, a session built from
 * the 201 response. The rest are singletons chosen by status code, and NoProductName is told apart
 * from other 422 failures by a violation message.
 */
package com.torlatro.sdk.feature.qrc.network

import com.torlatro.sdk.feature.qrc.transaction.QrcSession

internal sealed class QrcCreateInStoreSessionResult {

    class SessionCreated(
        val session: QrcSession
    ) : QrcCreateInStoreSessionResult()

    object FeatureNotEnabledOrMissingPermission : QrcCreateInStoreSessionResult()
    object MerchantNotFound : QrcCreateInStoreSessionResult()
    object ActivationNotCompleted : QrcCreateInStoreSessionResult()
    object InvalidInputFormat : QrcCreateInStoreSessionResult()
    object NoProductName : QrcCreateInStoreSessionResult()
    object SellerDataError : QrcCreateInStoreSessionResult()
    object BackendError : QrcCreateInStoreSessionResult()
}
