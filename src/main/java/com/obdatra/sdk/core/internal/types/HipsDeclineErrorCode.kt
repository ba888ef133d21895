/*
 * Enumerates decline and error reasons, each carrying a lowercase snake_case string. That string
 * serves both as the entry's Gson JSON name and as the lookup key for getReason. Every entry's
 * @SerializedName value equals its reason argument, so Gson and getReason resolve the same string
 * to the same entry. getReason turns null or any string that matches no entry into
 * UNEXPECTED_ERROR, so callers always get a non-null code.
 */
package com.obdatra.sdk.core.internal.types

import com.google.gson.annotations.SerializedName

/**
 * reason is the wire string and must stay unique across entries, because getReason returns the
 * first match in declaration order and a duplicate would make the later entry unreachable by
 * lookup.
 */
enum class HipsDeclineErrorCode(val reason: String,) {
    @SerializedName(
        "not_declined",
    )
    /**
     * NOT_DECLINED is the first entry, so its ordinal is 0; inserting an entry above any existing
     * one shifts the ordinals of all entries that follow it.
     */
    NOT_DECLINED(
        "not_declined",
    ),

    @SerializedName(
        "insufficient_funds",
    )
    INSUFFICIENT_FUNDS(
        "insufficient_funds",
    ),

    /**
     * Matching is exact and case-sensitive: "declined" resolves here, while "Declined" or
     * "declined " with a trailing space falls to UNEXPECTED_ERROR.
     */
    @SerializedName("declined",)
    DECLINED("declined",),

    @SerializedName(
        "no_3ds_authorization",
    )
    NO_3DS_AUTHORIZATION(
        "no_3ds_authorization",
    ),

    @SerializedName(
        "potential_fraud",
    )
    POTENTIAL_FRAUD(
        "potential_fraud",
    ),

    @SerializedName(
        "technical_error",
    )
    TECHNICAL_ERROR(
        "technical_error",
    ),

    @SerializedName(
        "merchant_setup",
    )
    MERCHANT_SETUP(
        "merchant_setup",
    ),

    @SerializedName("timeout",)
    TIMEOUT("timeout",),

    @SerializedName(
        "card_lost",
    )
    CARD_LOST(
        "card_lost",
    ),

    @SerializedName(
        "abandoned",
    )
    ABANDONED(
        "abandoned",
    ),

    @SerializedName(
        "order_overpayment",
    )
    ORDER_OVERPAYMENT(
        "order_overpayment",
    ),

    @SerializedName(
        "invalid_amount",
    )
    INVALID_AMOUNT(
        "invalid_amount",
    ),

    @SerializedName(
        "invalid_card",
    )
    INVALID_CARD(
        "invalid_card",
    ),

    @SerializedName(
        "invalid_test_card",
    )
    INVALID_TEST_CARD(
        "invalid_test_card",
    ),

    @SerializedName(
        "card_expired",
    )
    CARD_EXPIRED(
        "card_expired",
    ),

    @SerializedName(
        "credit_card_restricted",
    )
    CREDIT_CARD_RESTRICTED(
        "credit_card_restricted",
    ),

    /**
     * RESTRICTED, RESTRICTED_CARD and CREDIT_CARD_RESTRICTED are separate entries with separate
     * strings; lookup picks exactly one by full-string equality, never by prefix or substring.
     */
    @SerializedName(
        "restricted_card",
    )
    RESTRICTED_CARD(
        "restricted_card",
    ),

    @SerializedName(
        "invalid_cvv",
    )
    INVALID_CVV(
        "invalid_cvv",
    ),

    @SerializedName(
        "non_eu_card_restricted",
    )
    NON_EU_CARD_RESTRICTED(
        "non_eu_card_restricted",
    ),

    @SerializedName(
        "test_mode_required",
    )
    TEST_MODE_REQUIRED(
        "test_mode_required",
    ),

    @SerializedName(
        "merchant_balance_too_low",
    )
    MERCHANT_BALANCE_TOO_LOW(
        "merchant_balance_too_low",
    ),

    @SerializedName(
        "shipping_validation",
    )
    SHIPPING_VALIDATION(
        "shipping_validation",
    ),

    @SerializedName(
        "communication_error",
    )
    COMMUNICATION_ERROR(
        "communication_error",
    ),

    @SerializedName(
        "unexpected_error",
    )
    /**
     * UNEXPECTED_ERROR doubles as getReason's fallback, so a result of UNEXPECTED_ERROR does not
     * tell a caller whether the input was "unexpected_error" itself, null, or an unknown string.
     */
    UNEXPECTED_ERROR(
        "unexpected_error",
    ),

    @SerializedName(
        "incorrect_pin",
    )
    INCORRECT_PIN(
        "incorrect_pin",
    ),

    @SerializedName("duplicated",)
    DUPLICATED("duplicated",),

    @SerializedName(
        "invalid_transaction",
    )
    INVALID_TRANSACTION(
        "invalid_transaction",
    ),

    @SerializedName(
        "merchant_not_on_file",
    )
    MERCHANT_NOT_ON_FILE(
        "merchant_not_on_file",
    ),

    @SerializedName(
        "no_referencing_transaction",
    )
    NO_REFERENCING_TRANSACTION(
        "no_referencing_transaction",
    ),

    @SerializedName(
        "not_permitted_to_terminal",
    )
    NOT_PERMITTED_TO_TERMINAL(
        "not_permitted_to_terminal",
    ),

    @SerializedName(
        "pin_entry_exceeded",
    )
    PIN_ENTRY_EXCEEDED(
        "pin_entry_exceeded",
    ),

    @SerializedName(
        "exceeds_limits",
    )
    EXCEEDS_LIMITS(
        "exceeds_limits",
    ),

    @SerializedName(
        "rejected_by_user",
    )
    REJECTED_BY_USER(
        "rejected_by_user",
    ),

    @SerializedName(
        "recurring_contract_inactive",
    )
    RECURRING_CONTRACT_INACTIVE(
        "recurring_contract_inactive",
    ),

    @SerializedName(
        "recurring_contract_finalized",
    )
    RECURRING_CONTRACT_FINALIZED(
        "recurring_contract_finalized",
    ),

    @SerializedName(
        "recurring_source_invalid",
    )
    RECURRING_SOURCE_INVALID(
        "recurring_source_invalid",
    ),

    @SerializedName(
        "recurring_retries_exceeded",
    )
    RECURRING_RETRIES_EXCEEDED(
        "recurring_retries_exceeded",
    ),

    @SerializedName(
        "recurring_expired",
    )
    RECURRING_EXPIRED(
        "recurring_expired",
    ),

    @SerializedName(
        "api_connection_error",
    )
    API_CONNECTION_ERROR(
        "api_connection_error",
    ),

    @SerializedName(
        "api_error",
    )
    API_ERROR(
        "api_error",
    ),

    @SerializedName(
        "authentication_error",
    )
    AUTHENTICATION_ERROR(
        "authentication_error",
    ),

    @SerializedName(
        "card_error",
    )
    CARD_ERROR(
        "card_error",
    ),

    @SerializedName(
        "invalid_request",
    )
    INVALID_REQUEST(
        "invalid_request",
    ),

    @SerializedName(
        "rate_limit",
    )
    RATE_LIMIT(
        "rate_limit",
    ),

    @SerializedName("restricted",)
    RESTRICTED("restricted",),

    @SerializedName("rki_error",)
    RKI_ERROR("rki_error",),

    @SerializedName(
        "card_not_supported",
    )
    CARD_NOT_SUPPORTED(
        "card_not_supported",
    ),

    @SerializedName(
        "currency_not_supported",
    )
    CURRENCY_NOT_SUPPORTED(
        "currency_not_supported",
    ),

    @SerializedName(
        "do_not_honor",
    )
    DO_NOT_HONOR(
        "do_not_honor",
    ),

    @SerializedName(
        "fraudulent",
    )
    FRAUDULENT(
        "fraudulent",
    ),

    @SerializedName(
        "customer_not_accepted",
    )
    CUSTOMER_NOT_ACCEPTED(
        "customer_not_accepted",
    ),

    @SerializedName(
        "customer_blacklisted",
    )
    CUSTOMER_BLACKLISTED(
        "customer_blacklisted",
    ),

    @SerializedName(
        "unpaid_bills",
    )
    UNPAID_BILLS(
        "unpaid_bills",
    ),

    @SerializedName(
        "customer_not_18",
    )
    CUSTOMER_NOT_18(
        "customer_not_18",
    ),

    @SerializedName(
        "no_such_person",
    )
    NO_SUCH_PERSON(
        "no_such_person",
    ),

    @SerializedName(
        "sca_step_up_required",
    )
    SCA_STEP_UP_REQUIRED(
        "sca_step_up_required",
    ),

    @SerializedName(
        "sca_second_tap_required",
    )
    SCA_SECOND_TAP_REQUIRED(
        "sca_second_tap_required",
    ),

    @SerializedName(
        "default_terminal_not_found_error",
    )
    DEFAULT_TERMINAL_NOT_FOUND_ERROR(
        "default_terminal_not_found_error",
    ),

    @SerializedName(
        "bluetooth_disabled",
    )
    BLUETOOTH_DISABLED(
        "bluetooth_disabled",
    ),

    @SerializedName(
        "cancelled_by_user",
    )
    CANCELLED_BY_USER(
        "cancelled_by_user",
    ),

    @SerializedName(
        "terminal_communication_error",
    )
    TERMINAL_COMMUNICATION_ERROR(
        "terminal_communication_error",
    ),

    @SerializedName(
        "partial_refund_error",
    )
    PARTIAL_REFUND_ERROR(
        "partial_refund_error",
    ),

    @SerializedName(
        "network_error",
    )
    /**
     * The semicolon after the last entry ends the entry list and is required before the companion
     * object can be declared.
     */
    NETWORK_ERROR(
        "network_error",
    );

    companion object {
        /**
         * Scans entries linearly, costing up to one comparison per entry. For example,
         * getReason("card_lost") returns CARD_LOST after checking the entries declared before it.
         * getReason(null) compares against every entry, since no reason is null, and then returns
         * UNEXPECTED_ERROR.
         */
        fun getReason(reason: String?,): HipsDeclineErrorCode {
            return try {
                // entries returns a shared immutable list, unlike values(), which allocates a new
                // array on each call.
                entries.find { it.reason == reason } ?: UNEXPECTED_ERROR
            } catch (e: Exception) {
                UNEXPECTED_ERROR
            }
        }
    }
}
