/*
 * Turns a finished card-terminal transaction result and the payment bundle it belongs to into one
 * flat payment request body. `create` picks a builder by the kind of result: magnetic-stripe
 * swipes go through the swipe builder, and chip results that succeeded or need an SCA step-up go
 * through the EMV builder. Both builders fill the same amount, operator, reference, metadata and
 * currency fields from the bundle. They differ only in how the card data is carried: a TLV
 * template for chip reads, and track 2 data with an optional KSN for swipes.
 */
package com.obdatra.sdk.core.internal.model

import com.obdatra.sdk.android.terminal.miura.tlv.HexUtil
import com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps.EmvTransactionResponse

/**
 * Fields that default to null stay null unless a builder sets them, so a swipe body never has
 * `tlv` or `deferred_auth`, and an EMV body never has `track2` or `track2_ksn`.
 */
data class HipsEmvPaymentRequestBody(
    val transaction_type: String,
    val pos_entry_mode: String,
    val currency: String,
    val cashier_token: String?,
    val employee_number: String,
    val gross_amount: Int,
    val net_amount: Int,
    val cashback_amount: Int,
    val sca_original_payment_id: String?,
    val tip_amount: Int,
    val reference: String,
    val meta_data_1: String? = null,
    val meta_data_2: String? = null,
    val web_hook: String? = null,
    val tlv: String? = null,
    val deferred_auth: Boolean? = null,
    val vat_amount: Int,
    val test: Boolean,
    val track2: String? = null,
    val track2_ksn: String? = null,
    val card_sequence_number: String? = null,
    val pin_block: String? = null,
    val pin_ksn: String? = null,
    val card_pin_block_iso_format: String? = null,
    val card_pin_block_encryption_algo: String? = null,
    val single_tap_indicator_processing: Boolean? = null,
) {
    companion object {
        /**
         * Only three result subtypes are accepted, and any other one throws
         * `IllegalStateException`, so callers must finish the transaction before building the
         * body. A new subtype needs its own branch here.
         */
        fun create(
            emvTransactionResponse: EmvTransactionResponse,
            paymentBundle: PaymentBundle,
        ): HipsEmvPaymentRequestBody = when (emvTransactionResponse) {
            is EmvTransactionResponse.MagSwipeTransaction -> createSwipeBody(emvTransactionResponse, paymentBundle)

            is EmvTransactionResponse.Success,
            is EmvTransactionResponse.ScaStepUpRequired,
            -> createEmvBody(emvTransactionResponse, paymentBundle)

            else -> throw IllegalStateException("Unhandled response: " + emvTransactionResponse)
        }

        private fun createEmvBody(
            emvTransactionResponse: EmvTransactionResponse,
            paymentBundle: PaymentBundle,
        ): HipsEmvPaymentRequestBody {
            // `extractTemplate` is read from the base type, so it works for both `Success` and
            // `ScaStepUpRequired`.
            val tlv = emvTransactionResponse.extractTemplate
            // `takeIf { it }` turns false into null, so `deferred_auth` is either true or null and
            // is never false.
            val deferredAuth = emvTransactionResponse.isDeferredAuth.takeIf { it }
            // This is true only for a non-empty original payment id. For example, null gives false
            // and an empty string gives false, yet `sca_original_payment_id` below still receives
            // that empty string unchanged.
            val singleTapIndicatorProcessing = !emvTransactionResponse.scaOriginalPaymentId.isNullOrEmpty()
            return HipsEmvPaymentRequestBody(
                tlv = tlv,
                deferred_auth = deferredAuth,
                pos_entry_mode = emvTransactionResponse.posEntryMode.type,
                sca_original_payment_id = emvTransactionResponse.scaOriginalPaymentId,
                pin_block = emvTransactionResponse.pinData,
                pin_ksn = emvTransactionResponse.pinKey,
                card_pin_block_iso_format = "iso_0",
                card_pin_block_encryption_algo = "triple_length_tdea",
                single_tap_indicator_processing = singleTapIndicatorProcessing,

                gross_amount = paymentBundle.grossAmount,
                net_amount = paymentBundle.netAmount,
                tip_amount = paymentBundle.tipAmount,
                cashback_amount = paymentBundle.cashbackAmount,
                vat_amount = paymentBundle.vatAmount,
                test = paymentBundle.hipsPaymentRequest.isTestMode,
                employee_number = paymentBundle.hipsPaymentRequest.employeeNumber,
                transaction_type = paymentBundle.hipsPaymentRequest.transactionType.type,
                reference = paymentBundle.hipsPaymentRequest.reference,
                cashier_token = paymentBundle.hipsPaymentRequest.cashierToken
                    ?.takeIf {
                        // An empty cashier token becomes null, the same as an unset one. The
                        // metadata and web hook fields below follow the same rule.
                        it.isNotEmpty()
                    },
                meta_data_1 = paymentBundle.hipsPaymentRequest.metadata1
                    ?.takeIf { it.isNotEmpty() },
                meta_data_2 = paymentBundle.hipsPaymentRequest.metadata2
                    ?.takeIf { it.isNotEmpty() },
                web_hook = paymentBundle.hipsPaymentRequest.webHook
                    ?.takeIf { it.isNotEmpty() },
                currency = paymentBundle.currency.iso_code,
            )
        }

        private fun createSwipeBody(
            emvTransactionResponse: EmvTransactionResponse.MagSwipeTransaction,
            paymentBundle: PaymentBundle,
        ): HipsEmvPaymentRequestBody {
            // Encrypted SRED track 2 with its KSN, otherwise the plain track 2 as hex without a KSN
            val (track2, ksn) = if (emvTransactionResponse.magSwipeSummary.sredData != null) {
                // SRED data wins whenever it is present, and its KSN is passed on as it stands,
                // even if that KSN is null.
                emvTransactionResponse.magSwipeSummary.sredData to emvTransactionResponse.magSwipeSummary.sredKSN
            } else {
                // Plain track 2 bytes are written out as a hex string with no KSN. If neither SRED
                // nor plain track 2 is present, both values end up null.
                emvTransactionResponse.magSwipeSummary.plainTrack2Data
                    ?.let { HexUtil.bytesToHexStrings(it.raw) } to null
            }
            // The PIN block and its key come straight from the response with no check, and they
            // are described by the same fixed ISO format 0 and triple-length TDEA labels as in the
            // EMV body.
            val pinData = emvTransactionResponse.pinData
            val pinKey = emvTransactionResponse.pinKey
            val singleTapIndicatorProcessing = !emvTransactionResponse.scaOriginalPaymentId.isNullOrEmpty()

            // The fields taken from the bundle repeat `createEmvBody` field for field, so any
            // change to them has to be made in both builders.
            return HipsEmvPaymentRequestBody(
                track2 = track2,
                track2_ksn = ksn,
                pin_block = pinData,
                pin_ksn = pinKey,
                card_pin_block_iso_format = "iso_0",
                card_pin_block_encryption_algo = "triple_length_tdea",
                single_tap_indicator_processing = singleTapIndicatorProcessing,
                sca_original_payment_id = emvTransactionResponse.scaOriginalPaymentId,
                pos_entry_mode = emvTransactionResponse.posEntryMode.type,

                gross_amount = paymentBundle.grossAmount,
                net_amount = paymentBundle.netAmount,
                tip_amount = paymentBundle.tipAmount,
                cashback_amount = paymentBundle.cashbackAmount,
                vat_amount = paymentBundle.vatAmount,
                test = paymentBundle.hipsPaymentRequest.isTestMode,
                employee_number = paymentBundle.hipsPaymentRequest.employeeNumber,
                transaction_type = paymentBundle.hipsPaymentRequest.transactionType.type,
                reference = paymentBundle.hipsPaymentRequest.reference,
                cashier_token = paymentBundle.hipsPaymentRequest.cashierToken
                    ?.takeIf {
                        // As in the EMV body, an empty cashier token, metadata value or web hook
                        // becomes null.
                        it.isNotEmpty()
                    },
                meta_data_1 = paymentBundle.hipsPaymentRequest.metadata1
                    ?.takeIf { it.isNotEmpty() },
                meta_data_2 = paymentBundle.hipsPaymentRequest.metadata2
                    ?.takeIf { it.isNotEmpty() },
                web_hook = paymentBundle.hipsPaymentRequest.webHook
                    ?.takeIf { it.isNotEmpty() },
                currency = paymentBundle.currency.iso_code,
            )
        }
    }
}
