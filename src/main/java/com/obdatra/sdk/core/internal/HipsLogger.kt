/*
 * Writes to Android logcat at error level with the stack trace when a throwable is given,
 * otherwise at debug level, using defaultTag whenever the tag is null.
 */
package com.obdatra.sdk.core.internal

import android.util.Log

class HipsLogger @JvmOverloads constructor(private val defaultTag: String = "HipsSdk") : Logger {
    override fun log(tag: String?, message: String, throwable: Throwable?) {
        if (throwable != null) {
            Log.e(tag?:defaultTag, message, throwable)
        } else {
            Log.d(tag?:defaultTag, message)
        }
    }
}
