/*
 * Pairs a decline error code with an optional message, context value and cause.
 */
package com.obdatra.sdk.core.internal.model

import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode

/**
 * The cause e is handed to Exception, so it becomes cause; internalContext defaults to 0, not
 * null.
 */
data class HipsException(
    val hipsDeclineErrorCode: HipsDeclineErrorCode,
    val errorMessage: String? = null,
    val internalContext: Int? = 0,
    val e: Throwable? = null
) : Exception(e)
