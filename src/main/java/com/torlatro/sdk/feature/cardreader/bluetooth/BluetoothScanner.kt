/*
 * Pulls scan events one at a time. The timed next declares TimeoutException, and the scanner is
 * Closeable, so callers close it when they are done.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import java.io.Closeable
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

interface BluetoothScanner: Closeable {
    @Throws(TimeoutException::class)
    fun next(timeout: Long, timeUnit: TimeUnit): ScanEvent
    fun next(): ScanEvent
}
