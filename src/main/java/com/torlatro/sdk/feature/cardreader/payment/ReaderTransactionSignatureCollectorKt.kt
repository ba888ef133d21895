/*
 * Holds the signature collector's timer key prefix, its three-minute timeout, the backend path for
 * each reader model and its logger.
 */
@file:JvmName("ReaderTransactionSignatureCollectorKt")

package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

internal const val SIGNATURE_TAG_PREFIX = "signature_timeout_"

private const val DATECS_SIGNATURE_URL = "datecs/signature"

/**
 * Only the four Datecs models map to a path; any other model throws AssertionError.
 */
val ReaderModel.signatureUrl
    get() = when (this) {
        ReaderModel.DatecsV1,
        ReaderModel.DatecsV2,
        ReaderModel.DatecsV3,
        ReaderModel.DatecsTouchV1,
            -> DATECS_SIGNATURE_URL

        else -> throw AssertionError("Not supported model $this")
    }

internal const val INTERVAL_M = 3L

/**
 * Created on first use and shared; each observer derives its own tagged logger from it.
 */
private val readerSignatureCollectorLog by lazy { Log.transaction["ReaderSignatureCollector"] }
val Log.Companion.readerSignatureCollector: Log
    get() = readerSignatureCollectorLog
