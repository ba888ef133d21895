package com.landavik.digitax.core.misc

import com.landavik.digitax.core.util.now
import java.text.SimpleDateFormat
import java.util.Locale

class SystemOutLogger : Logger {
    override fun log(level: Logger.Level, tag: String, str: String) {
        // Built per call because SimpleDateFormat is not thread-safe. HH is 24-hour,
        // so 01:05 and 13:05 print distinctly.
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.US)
        val date = sdf.format(now())
        println("$date (${level.name}) - [$tag]: $str")
    }
}
