/*
 * Pairs an emitted state with its transaction, which is null when none was created.
 */
package com.torlatro.sdk.feature.qrc.transaction

data class TransactionFlow(
    val state: QrcTransactionInternal.State,
    val transaction: QrcTransaction? = null,
)
