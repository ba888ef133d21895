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
