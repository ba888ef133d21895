/*
 * Holds a success value, an activation code and a token, all as non-null strings.
 */
package com.obdatra.sdk.core.internal.model

data class HipsActivationResponse (
    val success: String,
    val activation_code: String,
    val activation_token: String
)
