/*
 * Base for protocol errors, with an optional reason and cause.
 */
package com.landavik.digitax.core.api.digitax.client

open class ProtocolException(
    reason: String = "",
    exception: Exception? = null
) : Exception(reason, exception)
