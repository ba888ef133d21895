package com.obdatra.sdk.core.internal.types

/**
 * Without SerializedName, Gson uses constant names; reason holds the wire text, which need not
 * match the name, as with "invalid_resp".
 */
enum class HipsReversalReason(val reason: String,) {

    EMV_CARD_DECLINE(
        "emv_card_decline",
    ), //// Cancelled by Card

    CUSTOMER_CANCELLATION(
        "customer_cancellation",
    ), //// Cancelled by Customer

    /**
     * Short form "invalid_resp", unlike the constant name.
     */
    INVALID_RESPONSE(
        "invalid_resp",
    ), //// Invalid Response

    SUSPECTED_MALFUNCTION(
        "suspected_malfunction",
    ), //// Suspected malfunction

    SUSPECT_FRAUD(
        "suspect_fraud",
    ), //// Suspected fraud

    TIMEOUT_WAITING_RESP(
        "timeout_waiting_resp",
    ), //// Timeout waiting for response
}
