package com.torlatro.sdk.feature.qrc.network

import com.zalsavel.android.core.data.result.Result
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcCoordinates

import java.util.Currency

/**
 * Every call is asynchronous and reports through its callback instead of returning a value.
 */
internal interface QrcService {

    /**
     * The empty companion allows factories to be declared as extensions on QrcService.Companion.
     */
    companion object;

    /**
     * The failure type is Throwable?, so a failed call may report no exception at all.
     */
    fun activateOrganization(
        coordinates: QrcCoordinates,
        callback: (Result<QrcActivateOrganizationResult, Throwable?>) -> Unit
    )

    fun checkActivation(
        ack: String,
        callback: (Result<QrcCheckActivationResult, Throwable?>) -> Unit
    )

    fun getActivationState(
        organization: String,
        callback: (Result<QrcActivationStateResult, Throwable?>) -> Unit
    )

    fun createInStoreSession(
        checkout: QrcCheckout,
        coordinates: QrcCoordinates,
        currency: Currency,
        callback: (Result<QrcCreateInStoreSessionResult, Throwable?>) -> Unit
    )

    fun getInStoreSessionResult(
        ack: String,
        callback: (Result<QrcGetInStoreSessionResult, Throwable?>) -> Unit
    )

    fun cancelInStoreSession(
        id: String,
        callback: (Result<QrcCancelInStoreSessionResult, Throwable?>) -> Unit
    )

    fun retrievePaymentByReference(
        reference: String,
        callback: (Result<QrcRetrievePaymentResult, Throwable?>) -> Unit
    )

    fun refundPaymentByReference(
        paymentUuid: String,
        amount: Long,
        callback: (Result<QrcRefundPaymentResult, Throwable?>) -> Unit
    )
}
