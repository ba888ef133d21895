/*
 * A typed result or an error; Failure, typed Nothing, fits any T.
 */
package com.obdatra.sdk.core.internal.result

sealed class HipsApiResponse<out T> {
    data class Success<T>(val result: T) : HipsApiResponse<T>()
    data class Failure(val error: Throwable) : HipsApiResponse<Nothing>()
}
