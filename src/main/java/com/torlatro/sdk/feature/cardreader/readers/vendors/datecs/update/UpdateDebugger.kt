package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.commons.util.Log

/**
 * Where the descriptor fetcher reports each update decision, for reading in the log.
 */
internal fun interface UpdateDebugger {
    fun onUpdateStatus(serial: String, status: String)

    companion object {
        val updateDebugger = UpdateDebugger { serial, status -> Log.readerUpdater.d("Reader $serial update status: $status") }
    }
}
