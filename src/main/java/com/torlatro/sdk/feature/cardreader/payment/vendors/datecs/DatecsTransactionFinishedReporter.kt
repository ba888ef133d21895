package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.commons.util.Log

/**
 * Endpoint keys for the abort and finalize reports.
 */
private const val DATECS_ABORT = "datecs/abort"
private const val DATECS_FINALIZE_PAYMENT = "datecs/finalize"

/**
 * Retry limit for a report and the pause between attempts, in milliseconds.
 */
private const val RETRY_MAX_COUNT = 3
private const val RETRY_INTERVAL_IN_MILLIS = 2000L

private val Log.Companion.DatecsTransactionFinishedReporter by lazy { Log.get("DatecsTransactionFinishedReporter") }
