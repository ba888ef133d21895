package com.torlatro.sdk.feature.qrc.analytics

import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionInternal

/**
 * Turns one state transition, together with the action that caused it, into analytics calls.
 */
internal interface TransactionAnalyticsAdapter {

    fun map(
        old: QrcTransactionInternal.State,
        new: QrcTransactionInternal.State,
        action: QrcTransactionInternal.Action
    )

    companion object
}

/**
 * True once the buyer has scanned the QR code: from Scanned until the result is fetched.
 */
internal fun QrcTransactionInternal.State.isPostScan(): Boolean =
    this is QrcTransactionInternal.State.HasSocket.Scanned ||
        this is QrcTransactionInternal.State.HasSocket.Processed ||
        this is QrcTransactionInternal.State.FetchingResult
