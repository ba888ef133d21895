/*
 * Exceptions a shift upload can fail with, one subclass for each failure: connecting, parsing the
 * response, a server error code, a server CRC rejection, authorization, or running out of retries.
 */
package com.landavik.digitax.core.api.digitax.backend

sealed class UploadShiftAPIException(msg: String, cause: Throwable? = null) : Exception(msg, cause) {
    class SendFailed(cause: Throwable) : UploadShiftAPIException("Failed to connect", cause)
    class ParseResponseFailed(cause: Throwable) : UploadShiftAPIException("Failed to parse response", cause)
    class Error(msg: String, exception: Exception) : UploadShiftAPIException("UploadShift failed: $msg", exception)
    class ErrorResponseUnknown(errorCode: String) : UploadShiftAPIException("Unknown error code: $errorCode")
    class ErrorResponseCRCFailed : UploadShiftAPIException("Shift crc check failed on the server")
    class AuthorizationFailed(errorMessage: String) : UploadShiftAPIException("Authorization failed. Message: $errorMessage")
    /**
     * The cause is the first collected exception, or null when the list is empty.
     */
    class MaxRetries(exceptions: List<Exception>): UploadShiftAPIException("Maximum retries reached", exceptions.firstOrNull())
}
