/*
 * Sends log lines to logcat and appends a timestamped copy of each to one rolling file; on
 * request, it renames that file into a per-device record and hands every record to an uploader.
 * create registers the instance as the coroutine exception monitor and as the root log strategy,
 * so lines only reach the file after create has run. Appending and renaming take the same lock on
 * the instance, so no line is written while the file is being turned into a record. Records are
 * deleted only after a successful response, so unsent ones stay in the folder for the next upload.
 */
package com.torlatro.sdk.core.log

import android.content.Context
import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.commons.util.LogcatStrategy
import com.torlatro.sdk.core.Monitor
import com.torlatro.sdk.core.TorlatroScope
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.meta.AppInfo
import java.io.File
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName

private const val LOGS_FOLDER = "zalsavel-health-monitor-records"

private const val LOG_FILE_NAME = "zalsavel-health-monitor-rolling-logs.log"

private const val FLAG_FILE_NAME = "zalsavel-health-monitor-flags.bin"

private const val UPLOAD_FILE_PREFIX = "Android"

private const val URL_LOGS = "resources/mobile/user-data-uploads"

private const val SYSTEM_PROP_DEBUG = "debug.zalsavel.payments"

/**
 * Reads an Android system property by reflection. Any failure, such as a missing class or method,
 * returns null, and a result that is not a String also becomes null through the safe cast.
 */
private fun readDeviceProperty(key: String): String? {
    return try {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, key) as? String
    } catch (e: Exception) {
        null
    }
}

/**
 * Built on first use of Log.healthMonitor, so one tagged logger is created and then shared.
 */
private val healthMonitorLazy = lazy { Log.get("HealthMonitor") }

val Log.Companion.healthMonitor: Log get() = healthMonitorLazy.value

/**
 * Gives the one-letter priority marker written into each file line.
 */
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
 * Returns the folder's entries, oldest modification time first. A null listing, for example when
 * the path is not a directory, becomes an empty array, and sorting is skipped for zero or one
 * entry.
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
 * Reports whether the file was deleted. A caught error is logged and reported as false rather than
 * thrown.
 */
private fun File.safeDelete(): Boolean {
    return try {
        delete()
    } catch (e: IOException) {
        Log.healthMonitor.e("Failed to delete record", e)
        false
    }
}

/**
 * Keeps the SDK's own log lines in a rolling file under the app's files folder, and uploads the
 * kept records when asked. Uncaught coroutine errors of the SDK are written there too.
 */
interface HealthMonitor : Monitor {

    /**
     * Closes the current log file as a record and uploads every record, oldest first.
     */
    fun upload()

    companion object {
        fun create(
            context: Context,
            networkModule: NetworkModule,
            appInfo: AppInfo,
            isDebug: Boolean,
        ): HealthMonitor {
            // debug.zalsavel.payments=true keeps uploads on the device, as does a debug build.
            val debugUpload = isDebug || readDeviceProperty(SYSTEM_PROP_DEBUG) == "true"
            // The debug uploader reports success without sending anything, so records are simply
            // deleted on the device; the prod uploader posts them through the network module.
            val uploader: (File, NetworkClient.Callback) -> Unit =
                if (debugUpload) UploaderDebug() else UploaderProd(networkModule)
            // Registering the instance here routes uncaught coroutine errors and root log calls
            // into it, and enabling the root log turns logging on for any build.
            return HealthMonitorImpl(File(context.filesDir, LOGS_FOLDER), uploader, appInfo).also {
                TorlatroScope.monitor = it
                Log.root.strategy = it
                Log.root.enabled = true
            }
        }
    }
}

internal class HealthMonitorImpl(
    private val folder: File,
    private val uploader: (File, NetworkClient.Callback) -> Unit,
    private val appInfo: AppInfo,
    private val logcat: Log.Strategy = LogcatStrategy(),
) : HealthMonitor, Log.Strategy {

    /**
     * Rebuilt on each access, but the name never changes, so it always points at the same rolling
     * file.
     */
    private val logFile get() = File(folder, LOG_FILE_NAME)

    override fun log(priority: Log.Priority, tag: String, message: String, error: Throwable?) {
        // The logcat echo runs first and outside the lock, so console output still appears when
        // the file write fails.
        logcat.log(priority, tag, message, error)
        // For example, an INFO from tag Net saying ok at 1000 ms becomes "1000 I/Net: ok" plus a
        // newline, with " | " and the stack trace inserted before the newline when an error is
        // given.
        val line = buildString {
            append(System.currentTimeMillis()).append(' ')
            append(priority.toSymbol()).append('/').append(tag).append(": ").append(message)
            error?.let { append(" | ").append(it.stackTraceToString()) }
            append('\n')
        }
        // The lock stops lines from different threads interleaving and keeps appends off the file
        // while upload renames it.
        synchronized(this) {
            try {
                // The folder is recreated before every write, so a deleted folder comes back with
                // the next line.
                folder.mkdirs()
                logFile.appendText(line)
            } catch (e: IOException) {
                // Write failures go only to logcat, because sending them back through log would
                // try the file again.
                logcat.log(Log.Priority.ERROR, TAG, "Failed to write record", e)
            }
        }
    }

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The error line names the coroutine; with no CoroutineName in the context the text reads
        // "null".
        log(Log.Priority.ERROR, TAG, "Uncaught exception in ${context[CoroutineName]?.name}", exception)
    }

    override fun upload() {
        synchronized(this) {
            // Renaming under the lock closes the current file, and the next log line starts a
            // fresh rolling file.
            val current = logFile
            // A missing or empty file is not turned into a record.
            if (current.exists() && current.length() > 0) {
                // The record name joins the prefix, the device id and the current millis, e.g.
                // Android-abc-1000.log, so later uploads from one device get names that differ by
                // time.
                current.renameTo(File(folder, "$UPLOAD_FILE_PREFIX-${appInfo.deviceId}-${System.currentTimeMillis()}.log"))
            }
        }
        // Every other file in the folder counts as a record and is sent oldest first, including
        // records left behind by earlier failed uploads.
        folder.sortedFiles()
            .filter { it.name != LOG_FILE_NAME && it.name != FLAG_FILE_NAME }
            .forEach { record ->
                uploader(record, object : NetworkClient.Callback {
                    override fun onResponse(response: NetworkClient.Response) {
                        // Only a successful response deletes the record; any other response keeps
                        // it for a later upload.
                        if (response.isSuccessful()) record.safeDelete()
                    }

                    override fun onFailure(e: IOException) {
                        // A failed send leaves the record in the folder.
                        Log.healthMonitor.e("Failed to upload record ${record.name}", e)
                    }
                })
            }
    }

    private companion object {
        const val TAG = "HealthMonitor"
    }
}
