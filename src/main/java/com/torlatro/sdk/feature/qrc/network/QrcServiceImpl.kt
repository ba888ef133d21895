/*
 * Sends QRC onboarding and payment requests through the injected OkHttpClient and reports each
 * outcome to a caller-supplied callback. Each method builds one Request and enqueues it
 * asynchronously. A transport IOException becomes Failure, while any received Response goes to a
 * matching response-to-result converter. Most URLs append a path to serviceUrlPlaceholder, but
 * checkActivation and getInStoreSessionResult take a full URL from the caller, and refund uses a
 * fixed host tagged with a refund scope. The class holds only constructor values and keeps no
 * state between calls.
 */
package com.torlatro.sdk.feature.qrc.network

import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcCoordinates
import com.torlatro.sdk.feature.qrc.model.toJSONObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.Currency

/**
 * serviceUrlPlaceholder is used as a plain string prefix before paths that start with "/", so a
 * trailing slash on it yields a double slash in the URL; serviceType is sent only as the "type"
 * field of the onboarding body.
 */
internal class QrcServiceImpl(
    private val serviceUrlPlaceholder: String,
    private val serviceType: String,
    private val httpClient: OkHttpClient,
    ) : QrcService {

    override fun activateOrganization(coordinates: QrcCoordinates, callback: (Result<QrcActivateOrganizationResult, Throwable>) -> Unit) {
        // putOpt leaves a key out when its value is null, so a null coordinates object or
        // serviceType is omitted from the body rather than sent as null.
        val jsonBody = JSONObject().apply {
            putOpt("coordinates", coordinates.toJSONObject())
            putOpt("type", serviceType)
        }
        val request = Request.Builder()
            .method("POST", jsonBody.toRequestBody())
            .url("$serviceUrlPlaceholder/onboarding/onboard/self")
            .build()
        // OkHttp runs these callbacks on its dispatcher thread, not the caller's. Non-2xx statuses
        // still arrive in onResponse, so the converter alone decides whether an HTTP error becomes
        // a failure.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                callback(response.toActivateOrganizationResult())
            }
        })
    }

    override fun cancelInStoreSession(reference: String, callback: (Result<QrcCancelInStoreSessionResult, Throwable>) -> Unit) {
        // The reference is spliced into the path without encoding, so it must be a single path
        // segment free of "/", "?" or "#".
        val request = Request.Builder()
            .method("DELETE", null)
            .url("$serviceUrlPlaceholder/payment/$reference")
            .build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                callback(response.toCancelInStoreSessionResult())
            }
        })
    }

    /**
     * The URL is used as given. Request.Builder.url throws IllegalArgumentException for a
     * malformed URL before enqueue, so the callback is never called in that case.
     */
    override fun checkActivation(url: String, callback: (Result<QrcCheckActivationResult, Throwable>) -> Unit) {
        val request = Request.Builder()
            .method("GET", null)
            .url(url)
            .build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                callback(response.toCheckActivationResult())
            }
        })
    }

    override fun createInStoreSession(checkout: QrcCheckout, coordinates: QrcCoordinates, currency: Currency, callback: (Result<QrcCreateInStoreSessionResult, Throwable>) -> Unit) {
        // The whole payment body comes from the checkout together with the coordinates and
        // currency; this method adds no fields itself.
        val jsonBody = checkout.toJSONObject(coordinates, currency)
        val request = Request.Builder()
            .method("POST", jsonBody.toRequestBody())
            .url("$serviceUrlPlaceholder/payment")
            .build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                callback(response.toCreateInStoreSessionResult())
            }
        })
    }

    override fun getActivationState(reference: String, callback: (Result<QrcActivationStateResult, Throwable>) -> Unit) {
        val request = Request.Builder()
            .method("GET", null)
            .url("$serviceUrlPlaceholder/onboarding/$reference")
            .build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                callback(response.toGetActivationStateResult())
            }
        })
    }

    override fun getInStoreSessionResult(url: String, callback: (Result<QrcGetInStoreSessionResult, Throwable>) -> Unit) {
        // OkHttp rejects a POST with a null body, so an empty JSON object "{}" is sent instead.
        val request = Request.Builder()
            .method("POST", JSONObject().toRequestBody())
            .url(url)
            .build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                callback(response.toInStoreSessionResult())
            }
        })
    }

    override fun refundPaymentByReference(reference: String, amount: Long, callback: (Result<QrcRefundPaymentResult, Throwable>) -> Unit) {
        val json = JSONObject()
        // The amount is written as a JSON number exactly as passed; its unit is set by the caller,
        // and no conversion happens here.
        json.put("amount", amount)
        val request = Request.Builder()
            .method("POST", json.toRequestBody())
            .tag(Scope::class.java, Scope.Refund)
            .url("https://qrc_service/payments/${reference}/refund".toHttpUrl())
            .build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                callback(response.toRefundPaymentResult())
            }
        })
    }

    override fun retrievePaymentByReference(reference: String, callback: (Result<QrcRetrievePaymentResult, Throwable>) -> Unit) {
        // addQueryParameter percent-encodes the reference, so special characters are escaped here,
        // unlike the path-based calls. For example, "a b" becomes sdkPaymentReference=a%20b.
        val request = Request.Builder()
            .method("GET", null)
            .url(
              "$serviceUrlPlaceholder/payment".toHttpUrl()
                .newBuilder()
                .addQueryParameter("sdkPaymentReference",reference)
                .build()
            )
            .build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Failure(e))
            }

            // The body is parsed as an in-store session result and then converted to the retrieve
            // result type.
            override fun onResponse(call: Call, response: Response) {
                callback(response.toInStoreSessionResult().toQrcRetrievePaymentResult())
            }
        })
    }
}
