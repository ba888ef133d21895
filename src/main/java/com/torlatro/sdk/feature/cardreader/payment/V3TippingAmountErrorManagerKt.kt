/*
 * Holds the beta feature name that makes the tipping amount error screen stay.
 */
@file:JvmName("V3TippingAmountErrorManagerKt")

package com.torlatro.sdk.feature.cardreader.payment

internal const val BETA_FLAG_AMOUNT_ERROR_SCREEN_STAY = "android-v3-tipping-amount-error-stay"
