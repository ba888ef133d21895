/*
 * Serializable result carrying only a success flag for a parameter update.
 */
package com.obdatra.sdk.hips.common.model

import java.io.Serializable

data class HipsParamsUpdateResult(
    val isSuccessful: Boolean
):Serializable
