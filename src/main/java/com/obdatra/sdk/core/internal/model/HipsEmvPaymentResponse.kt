/*
 * Models an EMV card payment result as Gson reads it, with one property per response key. Its
 * status checks compare the raw status string with HipsEmvPaymentStatus values, and
 * isSuccessfulish narrows the first check to results without TLV data.
 */
package com.obdatra.sdk.core.internal.model

import com.google.gson.annotations.SerializedName
import com.obdatra.sdk.core.internal.types.HipsEmvPaymentStatus

data class HipsEmvPaymentResponse(
  val id: String,
  val short_id: String,
  @SerializedName("object")
  val _object: String,
  val source: String,
  val status: String,
  val card: CardEntity,
  val amount: Int,
  val tip_amount: Int,
  val amount_formatted: String,
  val amount_currency: String,
  val settlement_amount: Int,
  val settlement_currency: String,
  val authorization_code: String,
  val aid: String,
  val tvr: String,
  val tsi: String,
  val decline_reason: String?,
  val receipt_string: String,
  val cardholder_name: String,
  val emv_application_name: String,
  val emv_cryptogram: String,
  val status_code: String,
  val source_scheme: String,
  val source_method: String,
  val cardholder_verification_method: String? = "-",
  val created_at: String,
  val tlv: String?,
  val receipt_data: ReceiptData,
  val test: Boolean
) {
  /**
   * Exact string equality, so any other status text, or a difference in case, gives false.
   */
  fun isEmvPaymentSuccessfulOrAuthorized(): Boolean =
    status == HipsEmvPaymentStatus.SUCCESSFULL.status || status == HipsEmvPaymentStatus.AUTHORIZED.status

  /**
   * True when the payment is successful or authorized but came back without a TLV packet.
   */
  fun isSuccessfulish(): Boolean =
    isEmvPaymentSuccessfulOrAuthorized() && tlv.isNullOrEmpty()
}
