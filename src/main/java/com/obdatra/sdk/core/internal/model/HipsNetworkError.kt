/*
 * Error built from an ErrorEntity and a numeric code, formatted as its message.
 */
package com.obdatra.sdk.core.internal.model

/**
 * The message is fixed at construction, e.g. code 404 gives "404: type, message"; later changes to
 * code do not update it.
 */
data class HipsNetworkError(
    val error: ErrorEntity,
    var code: Int = -1
) : Throwable(String.Companion.format("%d: %s, %s", code, error.type, error.message))
