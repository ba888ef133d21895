/*
 * Models QRC payments and refunds as extensions of the shared Action, Payment and Refund
 * contracts. It also offers static helpers that pull typed QRC payloads from completed results.
 * Each helper throws IllegalArgumentException when the payload has the wrong type.
 */
package com.torlatro.sdk.feature.qrc

import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentPayload
import com.torlatro.sdk.feature.qrc.ui.payment.toQrcPaymentPayload
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.Payment
import com.torlatro.sdk.features.Refund
import com.torlatro.sdk.ui.TorlatroResult
import java.util.UUID

/**
 * QrcAction represents a QRC payment or refund action
 */
interface QrcAction : Action {
  val type: QrcPaymentType

  /**
   * Carries the paid payment's reference together with its own refund reference and the checkout
   * id.
   */
  interface QrcRefund : QrcAction, Refund {
    val paymentReference: String
    override val refundReference: String
    val checkoutId: UUID
    override val amount: Long
  }

  interface QrcPayment : QrcAction, Payment {
    /**
     * Nullable here, unlike the refund's required paymentReference.
     */
    val reference: String?
    val checkoutId: UUID
    val checkout: QrcCheckout
    override val amount: Long
  }

  companion object {
    /**
     * Accepts only a model QrcPayment payload and converts it. A payload that is already a
     * QrcPaymentPayload fails here, while fromRetrieveTransactionResult accepts it.
     */
    @JvmStatic
    fun fromPaymentResult(result: TorlatroResult.Completed<*>): QrcPaymentPayload =
      result.payload.let { payload ->
        requireNotNull((payload as? com.torlatro.sdk.feature.qrc.model.QrcPayment)?.toQrcPaymentPayload()) {
          "Payload is not a QRC Payment"
        }
      }

    @JvmStatic
    fun fromRetrieveTransactionResult(result: TorlatroResult.Completed<*>): QrcPaymentPayload =
      requireNotNull(result.payload as? QrcPaymentPayload) { "Payload is not a QRC Payment" }

    @JvmStatic
    fun fromRefundResult(result: TorlatroResult.Completed<*>): com.torlatro.sdk.feature.qrc.ui.refund.QrcRefund =
      requireNotNull(result.payload as? com.torlatro.sdk.feature.qrc.ui.refund.QrcRefund) { "Payload is not QRC Refund" }
  }
}
