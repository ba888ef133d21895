/*
 * Models a reader software update as a closed set of cases. Unknown and UpToDate carry nothing,
 * while InProgress, Rebooting and Failed each record the time they started or stopped.
 */
package com.torlatro.sdk.feature.cardreader.readers

import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError

/**
 * Where a connected reader's software update stands. Times are milliseconds since boot.
 */
sealed class ReaderSoftwareUpdateState {
    object Unknown : ReaderSoftwareUpdateState()

    object UpToDate : ReaderSoftwareUpdateState()

    /**
     * startTimeInElapsedRealtime lets a screen work out elapsed update time against the same
     * since-boot clock.
     */
    class InProgress(val progress: Double, val startTimeInElapsedRealtime: Long) : ReaderSoftwareUpdateState()

    class Rebooting(val rebootingTimeInElapsedRealtime: Long) : ReaderSoftwareUpdateState()

    class Failed(val error: UpdateReaderError, val stopTimeInElapsedRealtime: Long) : ReaderSoftwareUpdateState()
}
