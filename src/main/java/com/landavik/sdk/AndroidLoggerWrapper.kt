/*
 * Forwards Info, Warning and Error messages to android.util.Log under the caller's tag unchanged,
 * and discards every Debug message.
 */
package com.landavik.sdk

import android.util.Log

import com.landavik.digitax.core.misc.Logger

class AndroidLoggerWrapper : Logger {

    override fun log(level: Logger.Level, tag: String, str: String) {
        when (level) {
            Logger.Level.Debug -> Unit
            Logger.Level.Info -> Log.i(tag, str)
            Logger.Level.Warning -> Log.w(tag, str)
            Logger.Level.Error -> Log.e(tag, str)
        }
    }
}
