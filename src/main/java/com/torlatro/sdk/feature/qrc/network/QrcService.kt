/*
 * Client for the QR-code payment backend, plus the mappers that turn raw HTTP responses into typed
 * outcomes. create derives an OkHttp client that has its own in-memory cookie jar and trace,
 * idempotency and logging interceptors, all sharing one UUID. It then picks a URL path and an
 * uppercase payment name for the payment type. Each to...Result extension maps status codes,
 * parses the JSON body on success codes, and wraps expected outcomes in Success. Only a failed
 * payment-body parse comes back as Failure. Refund and retrieve failures are reduced to shared
 * reason types.
 */
package com.torlatro.sdk.feature.qrc.network

import com.torlatro.sdk.commons.network.InMemoryCookieJar2
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcCoordinates
import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.model.toQrcPayment
import com.torlatro.sdk.feature.qrc.refund.RefundFailureReason
import com.torlatro.sdk.feature.qrc.refund.RetrieveFailureReason
import com.torlatro.sdk.feature.qrc.transaction.QrcSession
import com.torlatro.sdk.feature.qrc.util.getLongOrNull
import com.torlatro.sdk.feature.qrc.util.getStringOrNull
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import java.io.IOException
import java.net.HttpURLConnection
import java.util.Currency
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * No operation returns a value: each one hands its Result to the callback instead.
 */
internal interface QrcService {

    /**
     * The companion is empty so that the create factories below can be declared as extensions on
     * QrcService.Companion.
     */
    companion object;

    fun activateOrganization(
        coordinates: QrcCoordinates,
        callback: (Result<QrcActivateOrganizationResult, Throwable>) -> Unit
    )

    fun checkActivation(
        ack: String,
        callback: (Result<QrcCheckActivationResult, Throwable>) -> Unit
    )

    fun getActivationState(
        organization: String,
        callback: (Result<QrcActivationStateResult, Throwable>) -> Unit
    )

    fun createInStoreSession(
        checkout: QrcCheckout,
        coordinates: QrcCoordinates,
        currency: Currency,
        callback: (Result<QrcCreateInStoreSessionResult, Throwable>) -> Unit
    )

    fun getInStoreSessionResult(
        ack: String,
        callback: (Result<QrcGetInStoreSessionResult, Throwable>) -> Unit
    )

    fun cancelInStoreSession(
        id: String,
        callback: (Result<QrcCancelInStoreSessionResult, Throwable>) -> Unit
    )

    fun retrievePaymentByReference(
        reference: String,
        callback: (Result<QrcRetrievePaymentResult, Throwable>) -> Unit
    )

    fun refundPaymentByReference(
        paymentUuid: String,
        amount: Long,
        callback: (Result<QrcRefundPaymentResult, Throwable>) -> Unit
    )
}

/**
 * Host-only root; the per-type paths and REFUND_URL are appended to it.
 */
private const val BASE_URL = "https://qrc_service"

/**
 * newBuilder derives a new client, so the caller's client keeps its own settings. The added
 * interceptors run after any it already has. The same id feeds both trace and idempotency, so
 * every request from this instance repeats one idempotency key.
 */
internal fun QrcService.Companion.create(
    qrcPaymentType: QrcPaymentType,
    id: UUID,
    okHttpClient: OkHttpClient,
    log: Log
): QrcService = okHttpClient.newBuilder()
    .cookieJar(InMemoryCookieJar2())
    .addInterceptor(TraceInterceptor(id))
    .addInterceptor(IdempotencyInterceptor(id))
    .addInterceptor(LoggerInterceptor(log.get("QrcService")))
    .build()
    .let { create(qrcPaymentType, it) }

internal fun QrcService.Companion.create(qrcPaymentType: QrcPaymentType, httpClient: OkHttpClient): QrcService = QrcServiceImpl(
    when (qrcPaymentType) {
        QrcPaymentType.PayPal -> "$BASE_URL/paypal"
        QrcPaymentType.Venmo -> "$BASE_URL/venmo"
        QrcPaymentType.Klarna -> throw IllegalArgumentException("QrcService doesn't handle Klarna yet")
    },
    when (qrcPaymentType) {
        QrcPaymentType.PayPal -> "PAYPAL"
        QrcPaymentType.Venmo -> "VENMO"
        QrcPaymentType.Klarna -> throw IllegalArgumentException("QrcService doesn't handle Klarna yet")
    },
    httpClient
)

/**
 * 202 succeeds only when a location header exists, and its value is stored as the ack. 403 and 422
 * are matched before the 4xx range, so 410, for example, gives SellerDataError. Any other code,
 * 200 included, gives BackendError.
 */
internal fun Response.toActivateOrganizationResult(): Result<QrcActivateOrganizationResult, Throwable> = Success(
    when (code) {
        202 -> headers["location"]?.let { QrcActivateOrganizationResult.Activating(it) } ?: QrcActivateOrganizationResult.BackendError
        403 -> QrcActivateOrganizationResult.FeatureNotEnabled
        422 -> QrcActivateOrganizationResult.InvalidInputFormat
        in 400..499 -> QrcActivateOrganizationResult.SellerDataError
        else -> QrcActivateOrganizationResult.BackendError
    }
)

/**
 * 408 and 504 are timeout codes flagged as Retry. They are checked before the 4xx range so that
 * 408 doesn't fall into SellerDataError.
 */
internal fun Response.toCheckActivationResult(): Result<QrcCheckActivationResult, Throwable> = Success(
    when (code) {
        204 -> QrcCheckActivationResult.Activated
        403 -> QrcCheckActivationResult.FeatureNotEnabled
        404 -> QrcCheckActivationResult.NotFound
        408, 504 -> QrcCheckActivationResult.Retry
        in 400..499 -> QrcCheckActivationResult.SellerDataError
        else -> QrcCheckActivationResult.BackendError
    }
)

/**
 * Only 204 and 409 have a meaning here; every other code, success codes such as 200 included,
 * becomes UnknownCode.
 */
internal fun Response.toGetActivationStateResult(): Result<QrcActivationStateResult, Throwable> = Success(
    when (code) {
        204 -> QrcActivationStateResult.Activated
        409 -> QrcActivationStateResult.NotActivated
        else -> QrcActivationStateResult.UnknownCode
    }
)

/**
 * Walks the indices from 0 until length, keeping their order; an empty array gives an empty list.
 */
private fun JSONArray.toJSONObjectList(): List<JSONObject> = mutableListOf<JSONObject>().also { list ->
    for (i in 0 until length()) {
        list.add(optJSONObject(i))
    }
}

/**
 * Reads and consumes the body to collect the developerMessage of each violation. A body that isn't
 * JSON, or that has no violations array, gives an empty list, and entries without developerMessage
 * are dropped.
 */
private fun Response.toViolations(): List<String> = body?.let { body ->
    object {
        // A parse failure is swallowed here, so the 422 branch falls back to InvalidInputFormat.
        val jsonObject = runCatching {
            JSONObject(body.string())
        }.getOrNull()
        val jsonArray = jsonObject?.optJSONArray("violations")
    }.run {
        jsonArray?.toJSONObjectList()?.mapNotNull {
            it.getStringOrNull("developerMessage")
        }
    }
} ?: emptyList()

/**
 * A 201 needs a location header plus qrcSessionUuid, qrcPayload, amount and rel.wssUrl in the
 * body; if any of these is null, the chain yields null and the result becomes BackendError.
 */
internal fun Response.toCreateInStoreSessionResult(): Result<QrcCreateInStoreSessionResult, Throwable> = if (code == 201) {
    headers["location"]?.let { location ->
        body?.string()?.let { body ->
            JSONObject(body).run {
                getStringOrNull("qrcSessionUuid")?.let { qrcSessionUuid ->
                    getStringOrNull("qrcPayload")?.let { payload ->
                        getLongOrNull("amount")?.let { amount ->
                            getJSONObject("rel").getStringOrNull("wssUrl")?.let { wssUrl ->
                                QrcSession(qrcSessionUuid, payload, amount, location, wssUrl).let { qrcSession ->
                                    QrcCreateInStoreSessionResult.SessionCreated(qrcSession)
                                }
                            }
                        }
                    }
                }
            }
        }
    } ?: QrcCreateInStoreSessionResult.BackendError
} else {
    when (code) {
        403 -> QrcCreateInStoreSessionResult.FeatureNotEnabledOrMissingPermission
        404 -> QrcCreateInStoreSessionResult.MerchantNotFound
        409 -> QrcCreateInStoreSessionResult.ActivationNotCompleted
        // A 422 whose violations include BLANK_PRODUCT_NAME becomes NoProductName; every other
        // 422, including one without a readable body, becomes InvalidInputFormat.
        422 -> when {
            toViolations().contains("BLANK_PRODUCT_NAME") -> QrcCreateInStoreSessionResult.NoProductName
            else -> QrcCreateInStoreSessionResult.InvalidInputFormat
        }
        in 400..499 -> QrcCreateInStoreSessionResult.SellerDataError
        else -> QrcCreateInStoreSessionResult.BackendError
    }
}.let { Success(it) }

/**
 * Get QRC payment associated with qrc session.
 */
internal fun Response.toInStoreSessionResult(): Result<QrcGetInStoreSessionResult, Throwable> {
    // Copied to a local so the null check below can smart-cast it.
    val body = body
    return if (code == 200 && body != null) {
        // A 200 body that fails to parse is passed on as Failure instead of being mapped. A 200
        // with no body drops to the else branch and becomes BackendError.
        when (val result = body.toQrcPayment()) {
            is Success -> Success(QrcGetInStoreSessionResult.Completed(result.value))
            is Failure -> result
        }
    } else {
        when (code) {
            403 -> Success(QrcGetInStoreSessionResult.FeatureNotEnabledOrMissingPermission)
            404 -> Success(QrcGetInStoreSessionResult.NotFound)
            in 400..499 -> Success(QrcGetInStoreSessionResult.SellerDataError)
            else -> Success(QrcGetInStoreSessionResult.BackendError)
        }
    }
}

/**
 * Maps the response of cancelling the associated QRC session.
 */
internal fun Response.toCancelInStoreSessionResult(): Result<QrcCancelInStoreSessionResult, Throwable> = when (code) {
    // Here 201, not 200, means success; any other code, 200 included, is UnknownCode.
    201 -> QrcCancelInStoreSessionResult.SessionCancelled
    403 -> QrcCancelInStoreSessionResult.FeatureNotEnabledOrMissingPermission
    404 -> QrcCancelInStoreSessionResult.NotFound
    else -> QrcCancelInStoreSessionResult.UnknownCode
}.let { Success(it) }

/**
 * string() consumes the body, so it can be parsed only once. Exceptions from reading or decoding
 * become Failure, and the IOException fallback covers the case where neither a value nor an
 * exception comes out.
 */
fun ResponseBody.toQrcPayment(): Result<QrcPayment, Throwable> = runCatching {
    JSONObject(string()).toQrcPayment()
}.let { result ->
    result.getOrNull()?.let { Success(it) }
        ?: result.exceptionOrNull()?.let { Failure(it) }
        ?: Failure(IOException())
}

/**
 * Serialises the object as text with a JSON media type that declares UTF-8.
 */
fun JSONObject.toRequestBody(): RequestBody = toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

/**
 * A Completed session becomes a Completed retrieve, and every other outcome goes through
 * toRetrieveFailureReason. A Failure is returned as is, because its error type already matches.
 */
internal fun Result<QrcGetInStoreSessionResult, Throwable>.toQrcRetrievePaymentResult(): Result<QrcRetrievePaymentResult, Throwable> = when (this) {
    is Success -> Success(
        when (val result = value) {
            is QrcGetInStoreSessionResult.Completed -> QrcRetrievePaymentResult.Completed(result.payment)
            else -> QrcRetrievePaymentResult.Failed(result.toRetrieveFailureReason())
        }
    )
    is Failure -> this
}

/**
 * Payments path on the same host as the per-type service URLs.
 */
const val REFUND_URL = "$BASE_URL/payments"

/**
 * Values matched exactly against the error field of a refund error body by toRefundFailureReason.
 */
private const val REFUND_RESULT_FAILED = "#RefundFailed"
private const val REFUND_RESULT_ALREADY_REFUNDED = "#AlreadyRefunded"
private const val REFUND_RESULT_INVALID_TOKEN = "#InvalidToken"
private const val REFUND_RESULT_TOO_HIGH = "#RefundAmountExceedOriginalAmount"
private const val REFUND_RESULT_PARTIAL_NOT_ALLOWED = "#RefundOnlyFullAmoutAllowed"
private const val REFUND_RESULT_BLOCKED_BY_ACQUIRER = "#RefundNotApprovedByAcquirer"
private const val REFUND_RESULT_INTERNAL_ERROR = "#RefundUnknownError"
private const val REFUND_RESULT_EXPIRED = "#RefundDateExpired"
private const val REFUND_RESULT_INSUFFICIENT_FUNDS = "#RefundInsufficientFunds"

/**
 * Consumes the body. Invalid JSON or a missing error key leaves error null, and any value that
 * matches no constant, null included, falls to TechnicalError. For example,
 * {"error":"#RefundDateExpired"} gives RefundExpired.
 */
private fun ResponseBody.toRefundFailureReason() = runCatching {
    JSONObject(string())
}.let { result ->
    runCatching {
        result.getOrThrow()["error"]
    }.getOrNull()
}.let { error ->
    when (error) {
        REFUND_RESULT_FAILED -> RefundFailureReason.Failed
        REFUND_RESULT_ALREADY_REFUNDED -> RefundFailureReason.AlreadyRefunded
        REFUND_RESULT_INVALID_TOKEN -> RefundFailureReason.NotAuthorized
        REFUND_RESULT_TOO_HIGH -> RefundFailureReason.AmountTooHigh
        REFUND_RESULT_PARTIAL_NOT_ALLOWED -> RefundFailureReason.PartialRefundNotSupported
        // An acquirer rejection is reported the same way as a plain refund failure.
        REFUND_RESULT_BLOCKED_BY_ACQUIRER -> RefundFailureReason.Failed
        REFUND_RESULT_INTERNAL_ERROR -> RefundFailureReason.TechnicalError
        REFUND_RESULT_EXPIRED -> RefundFailureReason.RefundExpired
        REFUND_RESULT_INSUFFICIENT_FUNDS -> RefundFailureReason.InsufficientFunds
        else -> RefundFailureReason.TechnicalError
    }
}

/**
 * A 200 with a parseable body is Completed. A 400 is decoded from its error field, a 404 is
 * NotFound, and every other code, a 200 with no body included, is TechnicalError. Only a failed
 * body parse on a 200 comes back as Failure.
 */
internal fun Response.toRefundPaymentResult(): Result<QrcRefundPaymentResult, Throwable> {
    val body = body
    return if (code == HttpURLConnection.HTTP_OK && body != null) {
        when (val result = body.toQrcPayment()) {
            is Success -> Success(QrcRefundPaymentResult.Completed(result.value))
            is Failure -> result
        }
    } else {
        when (code) {
            HttpURLConnection.HTTP_BAD_REQUEST -> Success(
                QrcRefundPaymentResult.Failed(body?.toRefundFailureReason() ?: RefundFailureReason.TechnicalError)
            )
            HttpURLConnection.HTTP_NOT_FOUND -> Success(QrcRefundPaymentResult.Failed(RefundFailureReason.NotFound))
            else -> Success(QrcRefundPaymentResult.Failed(RefundFailureReason.TechnicalError))
        }
    }
}

/**
 * Callers handle Completed before this point, so reaching that branch raises AssertionError. Both
 * the seller-data error and the permission error are read as NotAuthorized.
 */
private fun QrcGetInStoreSessionResult.toRetrieveFailureReason() = when (this) {
    is QrcGetInStoreSessionResult.Completed -> throw AssertionError()
    is QrcGetInStoreSessionResult.BackendError -> RetrieveFailureReason.TechnicalError
    is QrcGetInStoreSessionResult.FeatureNotEnabledOrMissingPermission -> RetrieveFailureReason.NotAuthorized
    is QrcGetInStoreSessionResult.NotFound -> RetrieveFailureReason.NotFound
    is QrcGetInStoreSessionResult.SellerDataError -> RetrieveFailureReason.NotAuthorized
}

/**
 * Renames each retrieve reason to the refund reason of the same name, so every retrieve failure
 * can be reported as a refund failure.
 */
fun RetrieveFailureReason.toRefundFailureReason() = when (this) {
    is RetrieveFailureReason.NetworkError -> RefundFailureReason.NetworkError
    is RetrieveFailureReason.NotAuthenticated -> RefundFailureReason.NotAuthenticated
    is RetrieveFailureReason.NotAuthorized -> RefundFailureReason.NotAuthorized
    is RetrieveFailureReason.NotFound -> RefundFailureReason.NotFound
    is RetrieveFailureReason.TechnicalError -> RefundFailureReason.TechnicalError
}
