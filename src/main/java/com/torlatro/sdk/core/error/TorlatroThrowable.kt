package com.torlatro.sdk.core.error

/**
 * Internal [Throwable] carrying an optional feature id
 *
 * @param featureId id of the feature related to the error.
 *
 * @param message a message associated with this exception.
 */
class TorlatroThrowable internal constructor(
    val featureId: String? = null,
    message: String? = null,
) : Throwable(message)
