/*
 * Wraps a delivered object with its managed flag and message ID.
 */
package com.landavik.digitax.core.api

class Event<T: Any>(
    val obj: T,
    val managed: Boolean,
    val messageID: Int
)
