/*
 * Provides a lazily created transaction log named ReaderTransactionAuthorizer, plus a private
 * constant.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.util.Log

val Log.Companion.readerTransactionAuthorizer by lazy { Log.transaction["ReaderTransactionAuthorizer"] }

private const val ONLINE_PIN_CONTEXT = "op"
