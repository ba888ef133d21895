/* Replacement of the card terminal vendor SDK (no registry serves it): only the members the project calls, written from its callers. It speaks a plain line protocol of its own to the terminal stand-in over the Connector streams. */
package com.obdatra.sdk.android.terminal.miura.enums;

/** Why the terminal ended a transaction without transaction data; mValue is the terminal's code. */
public enum TransactionResponse {
    UNKNOWN(0),
    USER_CANCELLED(1),
    CARD_READ_ERROR_MSR_ALLOWED(2),
    UNSUPPORTED_CARD_MSR_ALLOWED(3),
    CARD_REMOVED(4),
    CONTACTLESS_TIMEOUT(5),
    CONTACTLESS_INSERT_CARD(6),
    CONTACTLESS_INSERT_OR_SWIPE(7),
    CONTACTLESS_INSERT_SWIPE_OR_OTHER_CARD(8),
    CONTACTLESS_ABORT_BY_CARD_INSERT(9),
    CONTACTLESS_ABORT_BY_SWIPE(10),
    TIMEOUT(11),
    INTERNAL_ERROR(12);

    public final int mValue;

    TransactionResponse(int value) {
        this.mValue = value;
    }

    public static TransactionResponse of(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
