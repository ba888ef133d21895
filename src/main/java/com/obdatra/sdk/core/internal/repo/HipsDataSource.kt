/*
 * Blocking data-source contract over the HIPS endpoints, mirroring HipsApi. Each method except
 * downloadParamUpdates also takes a deviceAddressPath. Most methods wrap the outcome in
 * HipsApiResponse, whose Success and Failure cases CaptureRepository handles. activateTerminal and
 * downloadParamUpdates instead return the raw Retrofit Response, so their callers inspect the
 * status and body themselves. The calls are synchronous, and CaptureRepository runs them on an io
 * scheduler inside Observable.create and catches anything they throw.
 */
package com.obdatra.sdk.core.internal.repo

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
import com.obdatra.sdk.core.internal.result.HipsApiResponse

import okhttp3.ResponseBody

import retrofit2.Response

interface HipsDataSource {

    // region Payments

    fun postEmvPayment(
        idempotencyKey: String?,
        hipsEmvPaymentRequestBody: HipsEmvPaymentRequestBody,
        deviceAddressPath: String
    ): HipsApiResponse<HipsEmvPaymentResponse>

    /**
     * Unlike postEmvPayment, this takes no idempotency key, matching the PATCH endpoint, which
     * gets a generated key from the interceptor.
     */
    fun patchEmvPayment(
        hipsEmvPaymentRequestBody: HipsEmvPaymentRequestBody,
        deviceAddressPath: String
    ): HipsApiResponse<HipsEmvPaymentResponse>

    /**
     * CaptureRepository reads amount, amount_currency, status and decline_reason from
     * Success.result, and it expects Failure.error to be a HipsNetworkError.
     */
    fun captureEmvPayment(
        requestBody: HipsEmvUpdateRequestBody,
        deviceAddressPath: String
    ): HipsApiResponse<HipsEmvPaymentResponse>

    /**
     * Same shape as captureEmvPayment: the update body carries the payment id and an optional
     * amount.
     */
    fun refundEmvPayment(
        requestBody: HipsEmvUpdateRequestBody,
        deviceAddressPath: String
    ): HipsApiResponse<HipsEmvPaymentResponse>

    fun reversalEmvPayment(
        requestBody: HipsEmvReversalRequestBody,
        deviceAddressPath: String
    ): HipsApiResponse<HipsEmvPaymentResponse>

    /**
     * The offline batch is sent through HipsApi's advice endpoint call, and the outcome comes back
     * as a HipsOfflineBatchResponse.
     */
    fun postBatchUpload(
        hipsOfflineBatchRequestBody: HipsOfflineBatchRequestBody,
        deviceAddressPath: String
    ): HipsApiResponse<HipsOfflineBatchResponse>

    // endregion Payments

    // region Terminal Management

    fun activateTerminal(
        activateTerminalRequestBody: HipsActivateTerminalRequestBody,
        deviceAddressPath: String
    ): Response<HipsActivationResponse>

    /**
     * Takes the token as a separate argument, in line with HipsApi.checkActivation, which sends
     * its own Authorization header.
     */
    fun checkActivationStatus(
        activationToken: String,
        deviceAddressPath: String
    ): HipsApiResponse<HipsActivationCheckResponse>

    fun postParamUpdates(
        hipsParamUpdateRequestBody: HipsParamUpdateRequestBody,
        deviceAddressPath: String
    ): HipsApiResponse<HipsParamUpdateResponse>

    fun requestKeys(
        hipsInjectKeysRequestBody: HipsInjectKeysRequestBody,
        deviceAddressPath: String
    ): HipsApiResponse<HipsInjectKeysResponse>

    /**
     * The only method without a deviceAddressPath; it returns the unwrapped Response so the caller
     * can stream the file body.
     */
    fun downloadParamUpdates(fileUrl: String): Response<ResponseBody>

    // endregion Terminal Management
}
