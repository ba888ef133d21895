/*
 * Beta feature key that the fast contactless check looks for.
 */
package com.torlatro.sdk.feature.cardreader.payment

internal const val BETA_FLAG_FAST_CONTACTLESS = "payments-sdk-fast-contactless-android-6"
