/*
 * Makes single-byte reads suspend rather than block: it checks available() every millisecond and
 * reads one byte once data is there.
 */
package com.landavik.digitax.core.util

import java.io.DataInputStream
import java.io.InputStream
import kotlinx.coroutines.delay

class AsyncDataInputStream(inputStream: InputStream) {

    private val dataInputStream = DataInputStream(inputStream)

    suspend fun readByte(): Byte {
        while (dataInputStream.available() == 0) {
            delay(1)
        }
        return dataInputStream.readByte()
    }

}
