/*
 * Serializable result of a non-payment magnetic swipe, holding three track strings plus error and
 * version details.
 */
package com.obdatra.sdk.hips.common.model

import java.io.Serializable

data class HipsNonPaymentMagSwipeResult(
    val createdAt: String,
    val errorCode: String,
    val errorMessage: String,
    val sdkCode: Int?,
    val softwareVersion: String,
    val track1: String,
    val track2: String,
    val track3: String
) : Serializable
