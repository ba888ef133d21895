/*
 * Pairs an error type string with its message, both non-null.
 */
package com.obdatra.sdk.core.internal.model

data class ErrorEntity(
    val type: String,
    val message: String
)
