/*
 * Reads Crone commands from the pinpad's input stream and writes data chunks to its output stream.
 * Both streams are closed when the pinpad-off listener fires, and after that reads return null and
 * writes are skipped.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneDataCollectorV1
import com.torlatro.sdk.io.DataChunk
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

internal class PinpadSocketImpl(
    private val input: InputStream,
    private val output: OutputStream,
    pinpadOffListenerFactory: ((() -> Unit) -> PinpadOffListener)
) : PinpadSocket {
    @Volatile
    private var closed = false

    /**
     * buffer holds the last stream read, read is the number of bytes it returned, and offset is
     * how far the collector has consumed them. Leftover bytes therefore carry over to the next
     * command.
     */
    private var buffer = ByteArray(1024)
    private var offset = 0
    private var read = 0
    private var builder = CroneDataCollectorV1()

    init {
        pinpadOffListenerFactory.invoke {
            close()
        }
    }

    override fun close() {
        closed = true
        try {
            input.close()
        } catch (e: IOException) {
        }
        try {
            output.close()
        } catch (e: IOException) {
        }
    }

    override fun read(): CroneCommand? {
        if (closed) return null

        return try {
            while (!builder.isReady()) {
                // Refills the buffer only once every buffered byte has been consumed. append
                // returns the new offset.
                if (offset == read || read == 0) {
                    offset = 0
                    read = input.read(buffer, 0, buffer.size)
                }
                // A negative read means end of stream and returns null. A zero read triggers
                // another read on the next pass.
                if (read > 0) offset = builder.append(buffer, offset, read - offset)
                else if (read < 0) return null
            }

            // A new collector starts for the next command, so bytes left in the buffer begin that
            // command.
            builder.build().also { builder = CroneDataCollectorV1() }
        } catch (th: IOException) {
            null
        }
    }

    override fun write(data: DataChunk) {
        if (closed) return
        output.write(data.copyOfRange())
        output.flush()
    }
}
