/*
 * Lists EMV payment states as strings shared by Gson through @SerializedName and by getStatus,
 * which resolves a string to an entry and treats null or any unknown string as FAILED.
 */
package com.obdatra.sdk.core.internal.types

import com.google.gson.annotations.SerializedName

enum class HipsEmvPaymentStatus(val status: String,) {
    @SerializedName(
        "pending",
    )
    PENDING(
        "pending",
    ),

    @SerializedName("void",)
    VOID("void",),

    @SerializedName(
        "authorized",
    )
    AUTHORIZED(
        "authorized",
    ),

    @SerializedName(
        "pending_payment",
    )
    PENDING_PAYMENT(
        "pending_payment",
    ),

    @SerializedName(
        "trigger_success",
    )
    TRIGGER_SUCCESS(
        "trigger_success",
    ),

    @SerializedName(
        "trigger_failure",
    )
    TRIGGER_FAILURE(
        "trigger_failure",
    ),

    @SerializedName(
        "pending_capture",
    )
    PENDING_CAPTURE(
        "pending_capture",
    ),

    @SerializedName("failed",)
    FAILED("failed",),

    @SerializedName(
        "successful",
    )
    /**
     * The Kotlin name SUCCESSFULL differs from its string "successful"; lookups and JSON go by the
     * string, so getStatus("successful") returns SUCCESSFULL.
     */
    SUCCESSFULL(
        "successful",
    ),

    @SerializedName(
        "authorization_expired",
    )
    AUTHORIZATION_EXPIRED(
        "authorization_expired",
    ),
    ;

    companion object {
        /**
         * An unrecognised status becomes FAILED, the same result as a real "failed", so callers
         * cannot tell the two apart from the return value.
         */
        fun getStatus(status: String?,): HipsEmvPaymentStatus {
            return try {
                entries.find { it.status == status } ?: FAILED
            } catch (e: Exception) {
                FAILED
            }
        }
    }
}
