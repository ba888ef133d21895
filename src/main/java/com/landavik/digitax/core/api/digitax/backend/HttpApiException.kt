/*
 * Unchecked exception that carries a message and an optional wrapped cause.
 */
package com.landavik.digitax.core.api.digitax.backend

class HttpApiException(message: String, cause: Exception? = null) : RuntimeException(message, cause)
