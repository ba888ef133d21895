/*
 * Serializable value holding a single auth token string from activation.
 */
package com.obdatra.sdk.hips.common.model

import java.io.Serializable

data class HipsActivationResult(
    val authToken: String
): Serializable
