/*
 * Keeps trip status records in a text file, one serialized line per record, appended on add and
 * parsed back on read. The constructor ensures the file exists before any append.
 */
package com.landavik.sdk.digitax

import com.landavik.digitax.core.misc.log
import java.io.File
import java.io.IOException

class TripRecorderFileCache @Throws(IOException::class) constructor(private val file: File) : TripRecorderCache {
    init {
        if (!file.exists()) {
            log.info("TripRecorder", "Creating new cache file: ${file.absolutePath}")
            file.createNewFile()
        }
    }

    @Throws(IOException::class)
    override fun addToCache(record: TripStatusRecord) {
        log.info("TripRecorder", "Add to cache: $record")
        // serialize already ends the record with a newline, so no separator is added here.
        file.appendText(serialize(record))
    }

    override fun readFromCache(): List<TripStatusRecord> {
        log.info("TripRecorder", "Reading from the cache file: ${file.absolutePath}")
        // A bad line is skipped; if the file cannot be read at all, an empty list is returned instead.
        return try {
            // readLines drops the line breaks, so each line splits into eight values plus an empty
            // ninth field.
            file.readLines().mapNotNull {
                log.debug("TripRecorder", "Read line: $it")
                try {
                    parse(it)
                } catch (e: Exception) {
                    log.info("TripRecorder", "Skipping unreadable line: $it (${e.message})")
                    null
                }
            }
        } catch (e: Exception) {
            log.info("TripRecorder", "Could not read the cache file: ${e.message}")
            listOf()
        }
    }

    @Throws(IOException::class)
    override fun clearCache() {
        log.info("TripRecorder", "Clearing the cache file: ${file.absolutePath}")
        // Truncates the file instead of deleting it, so later appends still find the file created
        // in init.
        file.writeText("")
    }
}
