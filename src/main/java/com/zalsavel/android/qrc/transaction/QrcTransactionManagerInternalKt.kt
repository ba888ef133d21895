/*
 * Provides two factories for QrcTransactionManagerInternal, and both build
 * QrcTransactionManagerInternalImpl with the given transaction factory, events loop and log. The
 * public one reads the user config state from MerchantConfig and passes no state factory. The
 * internal one takes the user config State directly, plus an optional stateFactory. That factory
 * receives an old/new change callback and returns the MutableState that holds the manager's State.
 */
package com.zalsavel.android.qrc.transaction

import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.State
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.torlatro.android.sdk.core.auth.MerchantConfig

fun QrcTransactionManagerInternal.Companion.create(
    merchantConfig: MerchantConfig,
    transactionFactory: (QrcTransactionInfoInternal) -> QrcTransactionInternal,
    eventsLoop: EventsLoop,
    log: Log
): QrcTransactionManagerInternal {
    return QrcTransactionManagerInternalImpl(
        transactionFactory,
        merchantConfig.userConfigState,
        eventsLoop,
        log,
    )
}

/**
 * Takes a user config State instead of a MerchantConfig, so callers can supply both the user
 * config and the manager's state holder.
 */
internal fun QrcTransactionManagerInternal.Companion.create(
    userConfig: State<UserConfig>,
    transactionFactory: (QrcTransactionInfoInternal) -> QrcTransactionInternal,
    stateFactory: ((onChanged: (oldValue: QrcTransactionManagerInternal.State, newValue: QrcTransactionManagerInternal.State) -> Unit) -> MutableState<QrcTransactionManagerInternal.State>)?,
    eventsLoop: EventsLoop,
    log: Log
): QrcTransactionManagerInternal {
    return QrcTransactionManagerInternalImpl(
        transactionFactory,
        userConfig,
        eventsLoop,
        log,
        stateFactory
    )
}
