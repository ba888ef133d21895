/*
 * Holds one success value, typed as a string rather than a boolean.
 */
package com.obdatra.sdk.core.internal.model

data class HipsActivationCheckResponse (
    val success: String
)
