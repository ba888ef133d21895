/*
 * Outcomes of fetching an in-store session's result: Completed holds the payment parsed from a 200
 * body, and the others are data-free singletons chosen by status code.
 */
package com.torlatro.sdk.feature.qrc.network

import com.torlatro.sdk.feature.qrc.model.QrcPayment

internal sealed class QrcGetInStoreSessionResult {

    class Completed(
        val payment: QrcPayment
    ) : QrcGetInStoreSessionResult()

    object NotFound : QrcGetInStoreSessionResult()
    object FeatureNotEnabledOrMissingPermission : QrcGetInStoreSessionResult()
    object SellerDataError : QrcGetInStoreSessionResult()
    object BackendError : QrcGetInStoreSessionResult()
}
