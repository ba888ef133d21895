package com.landavik.sdk.digitax

import com.landavik.digitax.core.misc.log

class TripRecorderMemoryCache(initialData: String) : TripRecorderCache {
    /**
     * Lines of initialData that are not in the serialize format are skipped on read.
     */
    private val buffer = StringBuilder(initialData)

    override fun addToCache(record: TripStatusRecord) {
        log.debug("TripRecorder", "Add to cache: $record")
        buffer.append(serialize(record))
        // serialize already ends with a break, so this extra one leaves blank lines that are
        // filtered on read.
        buffer.append('\n')
    }

    override fun readFromCache(): List<TripStatusRecord> {
        log.debug("TripRecorder", "readFromCache")
        return try {
            // The buffer always ends with line breaks, so blank lines are skipped
            buffer.lines().filter { it.isNotBlank() }.mapNotNull {
                log.debug("TripRecorder", "Read line: $it")
                try {
                    parse(it)
                } catch (e: Exception) {
                    log.debug("TripRecorder", "Skipping unreadable line: $it (${e.message})")
                    null
                }
            }
        } catch (e: Exception) {
            listOf()
        }
    }

    override fun clearCache() {
        log.debug("TripRecorder", "clearCache")
        buffer.clear()
    }
}
