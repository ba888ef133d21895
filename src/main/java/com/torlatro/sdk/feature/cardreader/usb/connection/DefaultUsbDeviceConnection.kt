/*
 * Wraps an open USB connection: a coroutine started at construction reads packets into a buffered
 * channel until a read returns null, then marks the connection disconnected. Writes are split into
 * packet-sized chunks and sent in order. close() releases the interface, cancels every coroutine
 * in the scope and closes the underlying connection.
 */
package com.torlatro.sdk.feature.cardreader.usb.connection

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbDeviceConnectionWrapper
import com.torlatro.sdk.io.toHexString
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal class DefaultUsbDeviceConnection(
    ioDispatcher: CoroutineDispatcher,
    private val connectionWrapper: UsbDeviceConnectionWrapper,
    private val endpoints: ReadWriteEndpoints
 ) : UsbDeviceConnection, CoroutineScope by CoroutineScope(ioDispatcher + Job()) {

    /**
     * Starts true and only becomes false through goDisconnected.
     */
    override val connectedState = MutableStateFlow(true)
    override val dataChannel = Channel<ByteArray>(capacity = Channel.BUFFERED)

    private val logger = Log["UsbDeviceConnection"]

    /**
     * Can run twice, once from the reader and once from close(); closing an already closed channel
     * has no effect.
     */
    private fun goDisconnected() {
        dataChannel.close()
        connectedState.value = false
    }

    private fun readData(): Job {
        return launch {
            // Reads until the device stops returning data, then closes the connection
            while (true) {
                val data = connectionWrapper.readWithUsbRequest(endpoints.read)
                logger.d("Data read: ${data?.toHexString()}")
                if (data == null) {
                    logger.e("Cannot read data, closing data channel")
                    goDisconnected()
                    return@launch
                }
                // Suspends while the buffer is full, so a slow consumer pauses reading.
                dataChannel.send(data)
            }
        }
    }

    init {
        readData()
    }

    override suspend fun close() {
        connectionWrapper.releaseInterface(endpoints.endpointInterface)
        // Cancels the reader loop; later write() calls start in a cancelled scope.
        coroutineContext[Job]?.cancelAndJoin()
        connectionWrapper.close()

        goDisconnected()
    }

    override fun write(data: ByteArray): Deferred<Boolean> {
        return async {
            val writeEndpoint = endpoints.write

            // For example, 150 bytes with a max packet size of 64 become chunks of 64, 64 and 22;
            // all stops at the first short write, leaving later chunks unsent, and empty data
            // yields true with no transfer.
            data.asSequence()
                .chunked(writeEndpoint.maxPacketSize)
                .map { it.toByteArray() }
                .all { bytes ->
                    val byteCount = connectionWrapper.bulkTransfer(
                        endpoint = writeEndpoint,
                        buffer = bytes,
                        timeout = 0
                    )

                    if (byteCount < bytes.size) {
                        logger.e("Cannot write to usb device. Written byte count: $byteCount")
                        false
                    } else {
                        true
                    }
                }
        }
    }
}
