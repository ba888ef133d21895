/*
 * Closeable sink that writes a chunk given an MTU and also accepts verify and error calls.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import com.torlatro.sdk.io.DataChunk
import java.io.Closeable
import java.io.IOException

internal interface DataWriter: Closeable {
    @Throws(IOException::class)
    fun write(data: DataChunk, mtu: Int)
    fun verify()
    fun error(error:Throwable)
}
