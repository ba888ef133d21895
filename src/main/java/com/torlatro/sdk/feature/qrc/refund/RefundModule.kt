/*
 * Runs a refund against the QR-code payment service as a cold Flow of RefundState: look up the
 * payment by reference, wait for the caller's confirmation, then post the refund. refundPayment
 * drives the sequence and hands the two HTTP calls to private suspend helpers that wrap OkHttp's
 * asynchronous enqueue in suspendCancellableCoroutine. Each call uses a client derived from the
 * shared OkHttpClient with a ReferenceInterceptor for the relevant reference. The payment type
 * given at construction picks the lookup URL only.
 */
package com.torlatro.sdk.feature.qrc.refund

import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.getOrNull
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.network.QrcRefundPaymentResult
import com.torlatro.sdk.feature.qrc.network.QrcRetrievePaymentResult
import com.torlatro.sdk.feature.qrc.network.ReferenceInterceptor
import com.torlatro.sdk.feature.qrc.network.toInStoreSessionResult
import com.torlatro.sdk.feature.qrc.network.toQrcRetrievePaymentResult
import com.torlatro.sdk.feature.qrc.network.toRefundPaymentResult
import com.torlatro.sdk.feature.qrc.network.toRequestBody
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

internal class RefundModule(
        private val http: OkHttpClient,
        qrcPaymentType: QrcPaymentType
) {
    /**
     * Constructing with Klarna throws IllegalArgumentException, so no RefundModule exists for that
     * type.
     */
    private val serviceUrlPlaceholder = when (qrcPaymentType) {
        QrcPaymentType.PayPal -> "https://qrc_service/paypal"
        QrcPaymentType.Venmo -> "https://qrc_service/venmo"
        QrcPaymentType.Klarna -> throw IllegalArgumentException("RefundModule doesn't handle Klarna yet")
    }

    /**
     * Nothing runs until the flow is collected, and each collection repeats both requests on
     * Dispatchers.IO. States arrive as Initial, Retrieving, Retrieved, Refunding, then Success or
     * RefundFailure; a failed lookup ends the flow after RetrieveFailure.
     */
    fun refundPayment(
            confirmationHalt: CompletableDeferred<Unit>,
            paymentReference: String,
            refundReference: String,
            refundType: RefundType
    ): Flow<RefundState> = flow {

        emit(RefundState.Initial)
        emit(RefundState.Retrieving)
        val retrieveResult = retrievePayment(paymentReference)
        val payment = when (retrieveResult) {
            is QrcRetrievePaymentResult.Failed -> {
                emit(RefundState.RetrieveFailure(retrieveResult.reason))
                return@flow
            }
            // A null lookup carries no reason, so it is reported as NetworkError.
            null -> {
                emit(RefundState.RetrieveFailure(RetrieveFailureReason.NetworkError))
                return@flow
            }
            is QrcRetrievePaymentResult.Completed -> {
                retrieveResult.payment
            }
        }

        emit(RefundState.Retrieved(payment))
        // Wait until the caller confirms the refund
        confirmationHalt.await()

        // Built only after confirmation, so the refund carries refundReference in its interceptor,
        // not the payment reference used for the lookup.
        val client = http.newBuilder().addInterceptor(ReferenceInterceptor(refundReference)).build()
        emit(RefundState.Refunding(payment))

        // Partial sends the caller's amount as given, e.g. Partial(500) posts 500 whatever
        // payment.amount is.
        val refundAmount = when (refundType) {
            is RefundType.Full -> payment.amount
            is RefundType.Partial -> refundType.amount
        }

        val refundResult = refundPayment(client, payment, refundAmount)
        // Only values from toRefundPaymentResult reach here; an IOException from onFailure is
        // resumed as an exception and propagates out of the flow rather than becoming
        // RefundFailure.
        when (refundResult) {
            is Success -> when (val result = refundResult.value) {
                is QrcRefundPaymentResult.Completed -> {
                    emit(RefundState.Success(result.payment, refundAmount, refundReference))
                }
                is QrcRefundPaymentResult.Failed -> {
                    emit(RefundState.RefundFailure(result.reason))
                }
            }
            is Failure -> emit(RefundState.RefundFailure(RefundFailureReason.NetworkError))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Callable on its own; refundPayment treats its null result as a network error.
     */
    suspend fun retrievePayment(paymentReference: String): QrcRetrievePaymentResult? {
        val client = http.newBuilder().addInterceptor(ReferenceInterceptor(paymentReference)).build()
        return retrievePaymentByReference(paymentReference, client).getOrNull()
    }

    private suspend fun retrievePaymentByReference(
            reference: String,
            client: OkHttpClient
    ): Result<QrcRetrievePaymentResult, Throwable> =
            suspendCancellableCoroutine { continuation ->
                val request = Request.Builder()
                        .get()
                        .url(
                                "$serviceUrlPlaceholder/payment".toHttpUrl()
                                        .newBuilder()
                                        .addQueryParameter("sdkPaymentReference", reference)
                                        .build()
                        )
                        .build()

                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        continuation.resumeWithException(e)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        continuation.resume(response.toInStoreSessionResult().toQrcRetrievePaymentResult())
                    }
                })
            }

    /**
     * Posts a JSON body holding only the amount to a path keyed by payment.uuid, independent of
     * the payment type; the Scope.Refund tag is readable by interceptors via
     * request.tag(Scope::class.java).
     */
    private suspend fun refundPayment(
            client: OkHttpClient,
            payment: QrcPayment,
            amount: Long
    ): Result<QrcRefundPaymentResult, Throwable> =
            suspendCancellableCoroutine { continuation ->
                val body = JSONObject().apply {
                    put("amount", amount)
                }.toRequestBody()
                val request = Request.Builder()
                        .post(body)
                        .tag(Scope::class.java, Scope.Refund)
                        .url("https://qrc_service/payments/${payment.uuid}/refund".toHttpUrl())
                        .build()

                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        continuation.resumeWithException(e)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        continuation.resume(response.toRefundPaymentResult())
                    }
                })
            }

    /**
     * Retrieved and Refunding carry the looked-up payment; Success adds the amount actually sent
     * and the refund reference.
     */
    sealed class RefundState {
        object Initial : RefundState()
        object Retrieving : RefundState()
        class Retrieved(val payment: QrcPayment) : RefundState()
        class Refunding(val payment: QrcPayment) : RefundState()
        class Success(
                val payment: QrcPayment,
                val amount: Long,
                val refundReference: String
        ) : RefundState()

        class RetrieveFailure(val reason: RetrieveFailureReason) : RefundState()
        class RefundFailure(val reason: RefundFailureReason) : RefundState()
    }
}
