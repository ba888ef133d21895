/*
 * Entry mode labels that the analytics reporter attaches to payment events, one for each payment
 * method.
 */
package com.torlatro.sdk.feature.cardreader.payment

internal const val ENTRY_MODE_CONTACTLESS = "CONTACTLESS_EMV"

internal const val ENTRY_MODE_EMV = "EMV"

internal const val ENTRY_MODE_MAGSTRIPE = "MAGSTRIPE"
