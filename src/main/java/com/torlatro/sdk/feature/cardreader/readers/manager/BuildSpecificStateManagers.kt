/*
 * Supplies build-specific reader state managers. Here list always returns an empty list and
 * ignores the events loop and storage.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage

internal object BuildSpecificStateManagers {

    fun list(eventsLoop: EventsLoop, storage: Storage): List<ReaderStateManager> = emptyList()
}
