/*
 * Runs one refund as a small state machine and sends its request to the backend. action() moves
 * Initial to Refunding on Start, then Refunding to Completed on Done or to Failed on Fail; any
 * other pair of state and action keeps the current state. The state's change listener calls send()
 * only on the step from Initial to Refunding. No action leads back to Initial, so that step can
 * happen only once. The network callback reports its outcome back through action() as Done or
 * Fail.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.ResponseParser
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.network.RefundErrorPayloadParser
import com.torlatro.sdk.feature.cardreader.payment.network.RefundRequest
import com.torlatro.sdk.feature.cardreader.payment.network.toRefundPayload
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import java.io.IOException
import java.util.UUID

private const val URL_REFUND_CARD_PAYMENT = "resources/payment/card/refund"

/**
 * Sends the refund to the backend on Start and ends Completed with its payload or Failed with the
 * reason its result code names.
 */
internal class RefundImpl(
    private val networkModule: NetworkModule,
    private val translations: Translations,
    private val refundInfo: RefundInfo,
    private val appInfo: AppInfo,
    private val platformInfo: PlatformInfo,
    private val locationInfo: LocationInfo,
) : Refund {

    override val id: UUID = refundInfo.id

    /**
     * The listener gets each old and new state. A repeated Start while already Refunding leaves
     * the state unchanged, so the pair is Refunding to Refunding and no second request goes out.
     */
    private val _state = MutableState.create<Refund.State>(Refund.State.Initial(refundInfo)) { old, new ->
        if (old is Refund.State.Initial && new is Refund.State.Refunding) send()
    }

    /**
     * Callers get a read-only view; they change the state only through action().
     */
    override val state: com.torlatro.sdk.commons.state.State<Refund.State> = _state

    override fun action(action: Refund.Action) {
        // Only the three listed pairs move the state. For example, Done arriving while still
        // Initial, or Fail after Completed, keeps the current state, so a late network answer
        // cannot overwrite a finished refund.
        _state.update { current ->
            val new = when {
                current is Refund.State.Initial && action is Refund.Action.Start -> Refund.State.Refunding(refundInfo)
                current is Refund.State.Refunding && action is Refund.Action.Done -> Refund.State.Completed(refundInfo, action.payload)
                current is Refund.State.Refunding && action is Refund.Action.Fail -> Refund.State.Failed(refundInfo, action.reason)
                else -> current
            }
            // Ignored actions are logged too; for them current and new are the same state.
            Log.refundsManager.d("Refund ${refundInfo.id}: $current -> $new. Action: $action")
            new
        }
    }

    private fun send() {
        // The body carries the refund's own amount, its reference and the UUID of the card payment
        // being refunded, plus app, platform and last known location data.
        val body = RefundRequest.create(appInfo, platformInfo, locationInfo.lastKnown)
            .amount(refundInfo.amount)
            .reference(refundInfo.reference)
            .cardPaymentUuid(refundInfo.cardPayment.cardPaymentUuid)
            .build()
        // The request is asynchronous. Each path of the callback object below ends by calling
        // action(), which only has an effect while the refund is Refunding.
        networkModule.createNetworkClient(Service.Api, Scope.Refund).request(URL_REFUND_CARD_PAYMENT, body, object : NetworkClient.Callback {
            // A transport failure, where no response came back, is reported as NetworkError.
            override fun onFailure(e: IOException) {
                action(Refund.Action.Fail(RefundFailureReason.NetworkError(translations)))
            }

            override fun onResponse(response: NetworkClient.Response) {
                try {
                    // A null body is parsed as an empty string. If parsing throws IOException, the
                    // catch below turns it into TechnicalError.
                    val generic = ResponseParser.create().parse(response.body() ?: "")
                    if (response.isSuccessful()) {
                        // The original card payment amount is passed separately, so the payload
                        // can hold both the original and the refunded amount.
                        action(Refund.Action.Done(generic.toRefundPayload(refundInfo.cardPayment.amount)))
                    } else {
                        // On a non-success response, the result code comes from the error payload
                        // and is mapped through toRefundFailureReason.
                        val result = generic.payload(RefundErrorPayloadParser()).result
                        action(Refund.Action.Fail(result.toRefundFailureReason(translations)))
                    }
                } catch (e: IOException) {
                    // A body or error payload that cannot be parsed ends the refund as
                    // TechnicalError.
                    action(Refund.Action.Fail(RefundFailureReason.TechnicalError(translations)))
                }
            }
        })
    }
}
