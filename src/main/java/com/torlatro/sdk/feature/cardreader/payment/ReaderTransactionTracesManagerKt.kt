/*
 * Holds the trace switch and the lazily created logger that the trace report writes to.
 */
@file:JvmName("ReaderTransactionTracesManagerKt")

package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.util.Log

private const val TRACE_ENABLED = false

private val transactionTraceLog by lazy { Log.get("TransactionTrace") }
val Log.Companion.transactionTrace: Log get() = transactionTraceLog
