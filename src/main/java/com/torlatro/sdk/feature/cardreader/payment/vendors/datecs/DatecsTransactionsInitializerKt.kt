/*
 * Timeout and transaction-type values filled into the Datecs init-transaction command.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

internal const val TRANSACTION_TIMEOUT_SEC = 60
private const val TRANSACTION_SHORTEN_TIMEOUT_SEC = 30

internal const val TRANSACTION_TYPE_NO_SCA_CHALLENGE = 0
internal const val TRANSACTION_TYPE_SCA_CHALLENGE = 1
