/*
 * Reads whole response containers; null means the underlying reader returned no data.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import java.io.Closeable
import java.io.IOException

internal interface CroneEncryptedCommandReader : Closeable {
    @Throws(IOException::class)
    fun read(): ResponseContainer?
}
