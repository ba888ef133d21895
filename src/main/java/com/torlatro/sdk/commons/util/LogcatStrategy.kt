/*
 * Sends each log call to android.util.Log, picking the method that matches the priority and
 * passing tag, message and error unchanged.
 */
package com.torlatro.sdk.commons.util

class LogcatStrategy : Log.Strategy {

    override fun log(priority: Log.Priority, tag: String, message: String, error: Throwable?) {
        when (priority) {
            Log.Priority.VERBOSE -> android.util.Log.v(tag, message, error)
            Log.Priority.DEBUG -> android.util.Log.d(tag, message, error)
            Log.Priority.INFO -> android.util.Log.i(tag, message, error)
            Log.Priority.WARN -> android.util.Log.w(tag, message, error)
            Log.Priority.ERROR -> android.util.Log.e(tag, message, error)
            // ASSERT priority is written with Log.wtf rather than with a plain log level.
            Log.Priority.ASSERT -> android.util.Log.wtf(tag, message, error)
        }
    }
}
