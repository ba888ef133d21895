/*
 * Payment statuses, each holding a lowercase string in status that equals its Gson SerializedName,
 * so JSON text and the status property agree.
 */
package com.obdatra.sdk.hips.common.model

import com.google.gson.annotations.SerializedName

enum class HipsPaymentStatus(val status: String) {
    @SerializedName("pending")
    PENDING("pending"),
    @SerializedName("void")
    VOID("void"),
    @SerializedName("authorized")
    AUTHORIZED("authorized"),
    /**
     * Gson maps JSON "pending_payment" to this constant through the annotation, not through the
     * constant's own spelling.
     */
    @SerializedName("pending_payment")
    PENING_PAYMENT("pending_payment"),
    @SerializedName("trigger_success")
    TRIGGER_SUCCESS("trigger_success"),
    @SerializedName("trigger_failure")
    TRIGGER_FAILURE("trigger_failure"),
    @SerializedName("pending_capture")
    PENDING_CAPTURE("pending_capture"),
    @SerializedName("failed")
    FAILED("failed"),
    @SerializedName("successful")
    SUCCESSFUL("successful"),
    @SerializedName("authorization_expired")
    AUTHORIZATION_EXPIRED("authorization_expired")
}
