package com.torlatro.sdk.core.log

import com.torlatro.sdk.commons.util.Log
import java.io.File
import java.io.IOException

private const val LOGS_FOLDER = "zalsavel-health-monitor-records"

private const val LOG_FILE_NAME = "zalsavel-health-monitor-rolling-logs.log"

private const val FLAG_FILE_NAME = "zalsavel-health-monitor-flags.bin"

private const val UPLOAD_FILE_PREFIX = "Android"

private const val URL_LOGS = "resources/mobile/user-data-uploads"

private const val SYSTEM_PROP_DEBUG = "debug.zalsavel.payments"

/**
 * Resolved on first access only, then the same logger is reused.
 */
private val healthMonitorLazy = lazy { Log.get("HealthMonitor") }

val Log.Companion.healthMonitor: Log get() = healthMonitorLazy.value

private fun Log.Priority.toSymbol(): String {
    return when (this) {
        Log.Priority.VERBOSE -> "V"
        Log.Priority.DEBUG -> "D"
        Log.Priority.INFO -> "I"
        Log.Priority.WARN -> "W"
        Log.Priority.ERROR -> "E"
        Log.Priority.ASSERT -> "A"
    }
}

/**
 * Oldest first by modification time. Returns an empty array when listFiles gives null, e.g. the
 * path is not a readable directory.
 */
private fun File.sortedFiles(): Array<File> {
    return try {
        listFiles()?.apply {
            if (size > 1) sortWith(compareBy { it.lastModified() })
        } ?: emptyArray()
    } catch (e: IOException) {
        Log.healthMonitor.e("Failed to read record dir", e)
        emptyArray()
    }
}

/**
 * Reports failure as false rather than throwing, so callers can keep going.
 */
private fun File.safeDelete(): Boolean {
    return try {
        delete()
    } catch (e: IOException) {
        Log.healthMonitor.e("Failed to delete record", e)
        false
    }
}
