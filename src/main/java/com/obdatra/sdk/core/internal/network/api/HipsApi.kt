/*
 * Retrofit interface for the HIPS endpoints, split into EMV payment calls and terminal management
 * calls, each returning an unexecuted Call that the caller runs. Request bodies and responses are
 * model classes, except the parameter file download, which returns the raw ResponseBody. The
 * "No-Idempotency" and "No-Authentication" marker headers declared here are read by
 * AuthenticationInterceptor. That interceptor decides whether to add a generated Idempotency-Key
 * or a Basic Authorization header, and it strips the marker it acted on.
 */
package com.obdatra.sdk.core.internal.network.api

import com.obdatra.sdk.core.internal.model.HipsActivateTerminalRequestBody
import com.obdatra.sdk.core.internal.model.HipsActivationCheckResponse
import com.obdatra.sdk.core.internal.model.HipsActivationResponse
import com.obdatra.sdk.core.internal.model.HipsEmvPaymentRequestBody
import com.obdatra.sdk.core.internal.model.HipsEmvPaymentResponse
import com.obdatra.sdk.core.internal.model.HipsEmvReversalRequestBody
import com.obdatra.sdk.core.internal.model.HipsEmvUpdateRequestBody
import com.obdatra.sdk.core.internal.model.HipsInjectKeysRequestBody
import com.obdatra.sdk.core.internal.model.HipsInjectKeysResponse
import com.obdatra.sdk.core.internal.model.HipsOfflineBatchRequestBody
import com.obdatra.sdk.core.internal.model.HipsOfflineBatchResponse
import com.obdatra.sdk.core.internal.model.HipsParamUpdateRequestBody
import com.obdatra.sdk.core.internal.model.HipsParamUpdateResponse

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url

/**
 * Relative paths resolve against the base URL of the Retrofit instance that creates this
 * interface.
 */
interface HipsApi {

    // region Payments

    @Headers("No-Idempotency: true")
    @POST("payments/emv")
    fun postEmvPayment(
        @Header("Idempotency-Key") idempotencyKey: String?,
        @Body hipsEmvPaymentRequestBody: HipsEmvPaymentRequestBody
    ): Call<HipsEmvPaymentResponse>

    /**
     * A PATCH without the No-Idempotency marker, so the interceptor attaches a newly generated
     * Idempotency-Key to every execution of this call.
     */
    @PATCH("payments/emv")
    fun patchEmvPayment(
        @Body hipsEmvPaymentRequestBody: HipsEmvPaymentRequestBody
    ): Call<HipsEmvPaymentResponse>

    /**
     * The transaction id fills the {transactionId} path segment; Retrofit rejects a null value for
     * a path parameter when the call is built.
     */
    @PATCH("payments/{transactionId}/emv/capture")
    fun captureEmvPayment(
        @Path("transactionId") id: String?,
        @Body hipsEmvUpdateRequestBody: HipsEmvUpdateRequestBody
    ): Call<HipsEmvPaymentResponse>

    /**
     * Built the same way as capture, with the same request body type; only the final path segment
     * differs.
     */
    @PATCH("payments/{transactionId}/emv/refund")
    fun refundEmvPayment(
        @Path("transactionId") id: String?,
        @Body hipsEmvUpdateRequestBody: HipsEmvUpdateRequestBody
    ): Call<HipsEmvPaymentResponse>

    /**
     * A POST without the marker, so every attempt gets its own random Idempotency-Key from the
     * interceptor.
     */
    @POST("payments/emv/reversal")
    fun reversalEmvPayment(
        @Body hipsEmvReversalRequestBody: HipsEmvReversalRequestBody
    ): Call<HipsEmvPaymentResponse>

    /**
     * Uploads a batch of offline transactions to the advice endpoint.
     */
    @POST("payments/emv/advice")
    fun postOfflineBatch(
        @Body hipsOfflineBatchRequestBody: HipsOfflineBatchRequestBody
    ): Call<HipsOfflineBatchResponse>

    // endregion Payments

    // region Terminal Management

    @Headers("No-Authentication: true")
    @POST("tms/activation")
    fun activateTerminal(
        @Body hipsActivateTerminalRequestBody: HipsActivateTerminalRequestBody
    ): Call<HipsActivationResponse>

    /**
     * The caller passes the Authorization value itself; the No-Authentication marker stops the
     * interceptor from replacing it with the stored Basic credentials.
     */
    @Headers("No-Authentication: true")
    @GET("tms/activation/check")
    fun checkActivation(
        @Header("Authorization") token: String
    ): Call<HipsActivationCheckResponse>


    /**
     * Authenticated POST; the interceptor adds an idempotency key and, once credentials are set, a
     * Basic Authorization header.
     */
    @POST("tms/parameters")
    fun postParamUpdates(
        @Body hipsParamUpdateRequestBody: HipsParamUpdateRequestBody
    ): Call<HipsParamUpdateResponse>

    /**
     * Requests keys for injection; it is authenticated and idempotency-keyed the same way as the
     * parameter update call.
     */
    @POST("tms/inject")
    fun requestKeys(
        @Body hipsInjectKeysRequestBody: HipsInjectKeysRequestBody
    ): Call<HipsInjectKeysResponse>

    @Headers("No-Authentication: true")
    @GET
    fun downloadParamUpdates(
        @Url fileUrl: String
    ): Call<ResponseBody>

    // endregion Terminal Management
}
