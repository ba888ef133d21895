/*
 * Holds the card payment UUID read from a signature response.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

internal class SignaturePayload(val cardPaymentUUID: String)
