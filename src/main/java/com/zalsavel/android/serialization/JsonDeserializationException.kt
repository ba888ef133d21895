/*
 * Thrown when JSON text cannot be turned into the requested type.
 */
package com.zalsavel.android.serialization

class JsonDeserializationException constructor(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
