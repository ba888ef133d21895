/*
 * Shared pieces of the transactions manager: the default cap on kept finished transactions, its
 * logger and its events loop. The logger and the events loop are both created lazily.
 */
@file:JvmName("TransactionsManagerKt")

package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log

internal const val MAX_FINISHED_TRANSACTIONS = 1

internal val Log.Companion.TransactionsManager: Log by lazy { Log.get("TransactionsManager") }

internal val transactionsEventsLoop: Lazy<EventsLoop> = lazy { EventsLoop.create("transactions") }
