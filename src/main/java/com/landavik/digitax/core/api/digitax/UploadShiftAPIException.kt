/*
 * Sealed set of shift upload failures, each fixing its own message text, with any wrapped error
 * kept as the exception cause.
 */
package com.landavik.digitax.core.api.digitax

sealed class UploadShiftAPIException(msg: String, cause: Throwable? = null) : Exception(msg, cause) {
    class SendFailed(cause: Throwable) :
        UploadShiftAPIException("Failed to connect", cause)

    class ParseResponseFailed(cause: Throwable) :
        UploadShiftAPIException("Failed to parse response", cause)

    class ErrorResponseCRCFailed : UploadShiftAPIException("Shift crc check failed on the server")
    class AuthorizationFailed(errorMessage: String) :
        UploadShiftAPIException("Authorization failed. Message: $errorMessage")
    class ErrorResponseUnknown(errorCode: String) : UploadShiftAPIException("Unknown error code: $errorCode")
    /**
     * Keeps every collected exception but reports only the first as cause, so an empty list leaves
     * the cause null.
     */
    class MaxRetries(val exceptions: List<Exception>) : UploadShiftAPIException("Maximum retries reached", exceptions.firstOrNull())
}
