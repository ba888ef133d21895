/*
 * Serializable card-read record whose fields are all non-null strings, except sdkCode, a nullable
 * Int.
 */
package com.obdatra.sdk.hips.common.model

import java.io.Serializable

data class HipsLoyaltyCardReadResult(
    val createdAt: String,
    val errorCode: String,
    val errorMessage: String,
    val sdkCode: Int?,
    val softwareVersion: String,
    val track1: String,
    val track2: String,
    val track3: String
) : Serializable
