package com.obdatra.sdk.core.internal.repo

import com.obdatra.sdk.core.internal.model.RefundResult
import com.obdatra.sdk.hips.common.model.HipsTransactionRequest

import io.reactivex.rxjava3.core.Observable

/**
 * Source of refund results; each refund request is followed through the returned Observable.
 */
internal interface RefundDataSource {

    /**
     * Starts a refund transaction
     * @param hipsRefundRequest The [HipsTransactionRequest.Refund] to refund
     * @see RefundResult
     */
    fun startRefundTransaction(hipsRefundRequest: HipsTransactionRequest.Refund): Observable<RefundResult>
}
