package com.obdatra.sdk.hips.common.model

/**
 * General Error
 * @property errorCode The error code
 * @property errorMessage The error message describing the cause of the error
 */
data class HipsError(
    val errorCode: String,
    val errorMessage: String?
)
