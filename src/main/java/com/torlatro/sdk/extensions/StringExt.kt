/*
 * Shortens a non-blank string to its first and last two characters, e.g. "ABCDEF" becomes
 * "AB..EF"; a blank string becomes "null".
 */
package com.torlatro.sdk.extensions

import kotlin.text.take
import kotlin.text.takeLast

val String.safe: String
    get() {
        return if (isNotBlank()) take(2) + "." + "." + takeLast(2) else "null"
    }
