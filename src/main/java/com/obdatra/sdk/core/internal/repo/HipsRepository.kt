/*
 * Implements the Hips data source by running each HipsApi call synchronously with execute(), so
 * every method blocks the calling thread until the server answers. A transport failure surfaces as
 * an IOException from execute(). Most methods then pass the Retrofit Response through mapResponse,
 * using a new AuthResponseHelper built for that call from the shared terminal token store and the
 * caller's device address path, and return a HipsApiResponse. Terminal activation and the
 * parameter file download skip that step and return the raw Response. The repository keeps no
 * state beyond its two injected dependencies.
 */
package com.obdatra.sdk.core.internal.repo

import com.obdatra.sdk.core.internal.ext.mapResponse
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
import com.obdatra.sdk.core.internal.network.AuthResponseHelper
import com.obdatra.sdk.core.internal.network.api.HipsApi
import com.obdatra.sdk.core.internal.result.HipsApiResponse
import com.obdatra.sdk.core.internal.terminal.device.Store
import com.obdatra.sdk.core.internal.terminal.device.TerminalTokenStore

import java.io.IOException

import okhttp3.ResponseBody

import retrofit2.Response

/**
 * Both dependencies are shared across calls, and the token store is used here only to build each
 * call's AuthResponseHelper, never read directly.
 */
class HipsRepository(
    private val hipsApi: HipsApi,
    private val terminalTokenStore: Store<TerminalTokenStore.Load>
) : HipsDataSource {

    /**
     * Returns the unmapped Retrofit Response, so the caller must check the HTTP status and body
     * itself.
     */
    override fun activateTerminal(
        activateTerminalRequestBody: HipsActivateTerminalRequestBody,
        deviceAddressPath: String
    ): Response<HipsActivationResponse> {
        return hipsApi.activateTerminal(activateTerminalRequestBody).execute()
    }

    @Throws(IOException::class)
    override fun checkActivationStatus(
        activationToken: String,
        deviceAddressPath: String
    ): HipsApiResponse<HipsActivationCheckResponse> {
        // The activation token is forwarded to the API unchanged.
        return hipsApi.checkActivation(activationToken)
            .execute()
            .mapResponse(AuthResponseHelper(terminalTokenStore, deviceAddressPath))
    }

    @Throws(IOException::class)
    override fun postParamUpdates(
        hipsParamUpdateRequestBody: HipsParamUpdateRequestBody,
        deviceAddressPath: String
    ): HipsApiResponse<HipsParamUpdateResponse> {
        // The request body is sent as given, with no idempotency key, unlike postEmvPayment.
        return hipsApi.postParamUpdates(hipsParamUpdateRequestBody)
            .execute()
            .mapResponse(AuthResponseHelper(terminalTokenStore, deviceAddressPath))
    }

    @Throws(IOException::class)
    override fun requestKeys(
        hipsInjectKeysRequestBody: HipsInjectKeysRequestBody,
        deviceAddressPath: String
    ): HipsApiResponse<HipsInjectKeysResponse> {
        return hipsApi.requestKeys(hipsInjectKeysRequestBody)
            .execute()
            .mapResponse(AuthResponseHelper(terminalTokenStore, deviceAddressPath))
    }

    @Throws(IOException::class)
    override fun downloadParamUpdates(fileUrl: String): Response<ResponseBody> {
        // The file URL is passed as given, and the body comes back as an unparsed ResponseBody
        // that the caller owns and must read or close.
        return hipsApi.downloadParamUpdates(fileUrl).execute()
    }

    @Throws(IOException::class)
    override fun postBatchUpload(
        hipsOfflineBatchRequestBody: HipsOfflineBatchRequestBody,
        deviceAddressPath: String
    ): HipsApiResponse<HipsOfflineBatchResponse> {
        return hipsApi.postOfflineBatch(hipsOfflineBatchRequestBody)
            .execute()
            .mapResponse(AuthResponseHelper(terminalTokenStore, deviceAddressPath))
    }

    @Throws(IOException::class)
    override fun postEmvPayment(
        idempotencyKey: String?,
        hipsEmvPaymentRequestBody: HipsEmvPaymentRequestBody,
        deviceAddressPath: String
    ): HipsApiResponse<HipsEmvPaymentResponse> {
        // The idempotency key is forwarded unchanged, null included, along with the request body.
        return hipsApi.postEmvPayment(idempotencyKey, hipsEmvPaymentRequestBody)
            .execute()
            .mapResponse(AuthResponseHelper(terminalTokenStore, deviceAddressPath))
    }

    @Throws(IOException::class)
    override fun patchEmvPayment(
        hipsEmvPaymentRequestBody: HipsEmvPaymentRequestBody,
        deviceAddressPath: String
    ): HipsApiResponse<HipsEmvPaymentResponse> {
        return hipsApi.patchEmvPayment(hipsEmvPaymentRequestBody)
            .execute()
            .mapResponse(AuthResponseHelper(terminalTokenStore, deviceAddressPath))
    }

    @Throws(IOException::class)
    override fun captureEmvPayment(
        requestBody: HipsEmvUpdateRequestBody,
        deviceAddressPath: String
    ): HipsApiResponse<HipsEmvPaymentResponse> {
        // The payment id is taken from the body and passed as its own argument while the whole
        // body is sent too, so both always carry the same id.
        return hipsApi.captureEmvPayment(
            requestBody.payment_id,
            requestBody
        )
            .execute()
            .mapResponse(AuthResponseHelper(terminalTokenStore, deviceAddressPath))
    }

    @Throws(IOException::class)
    override fun refundEmvPayment(
        requestBody: HipsEmvUpdateRequestBody,
        deviceAddressPath: String
    ): HipsApiResponse<HipsEmvPaymentResponse> {
        // Same shape as capture: the id from the body is sent separately, and the body is sent as
        // well.
        return hipsApi.refundEmvPayment(
            requestBody.payment_id,
            requestBody
        )
            .execute()
            .mapResponse(AuthResponseHelper(terminalTokenStore, deviceAddressPath))
    }

    @Throws(IOException::class)
    override fun reversalEmvPayment(
        requestBody: HipsEmvReversalRequestBody,
        deviceAddressPath: String
    ): HipsApiResponse<HipsEmvPaymentResponse> {
        // Unlike capture and refund, a reversal passes only the body, with no separate payment id
        // argument.
        return hipsApi.reversalEmvPayment(requestBody)
            .execute()
            .mapResponse(AuthResponseHelper(terminalTokenStore, deviceAddressPath))
    }
}
