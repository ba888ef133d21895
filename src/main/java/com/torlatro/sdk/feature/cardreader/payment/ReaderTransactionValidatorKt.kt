/*
 * Declares session and EMV feature keys, the approved-payment backend path, and a lazily created
 * logger exposed as Log.readerTransactionValidator for transaction validation.
 */
@file:JvmName("ReaderTransactionValidatorKt")

package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.util.Log

const val KEY_COOKIES_CLIENT_SESSION_ID = "RP-SESS"
const val KEY_REQUEST_CLIENT_SESSION_ID = "sessionId"
const val KEY_REQUEST_EMV_PROTOCOL_FEATURE = "emvProtocolFeature"

const val RETRIEVE_PAYMENT = "cardpayment/approved"

private val readerTransactionValidatorLog by lazy { Log.transaction["ReaderTransactionValidator"] }
val Log.Companion.readerTransactionValidator: Log
    get() = readerTransactionValidatorLog
