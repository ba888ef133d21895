/*
 * Outcomes TransactionValidator reads from TLV data; UNKNOWN when none match.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps

enum class TransactionValidationType {
    TRANSACTION_APPROVED,
    TRANSACTION_ONLINE_AUTHORISATION_REQUIRED,
    TRANSACTION_DECLINED,
    UNKNOWN
}
