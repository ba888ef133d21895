/*
 * Runs one USB connection as its own coroutine scope. A background loop reads from the read
 * endpoint and pushes each buffer into a channel until a read returns null. Writes are split into
 * packet-sized chunks and sent by bulk transfer. Close stops the loop before releasing the
 * interface and the connection.
 */
package com.torlatro.sdk.feature.cardreader.usb

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbDeviceConnectionWrapper
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal class UsbDeviceConnectionImpl(
    ioDispatcher: CoroutineDispatcher,
    private val connectionWrapper: UsbDeviceConnectionWrapper,
    private val defaultEndpoints: ReadWriteEndpoints
) : CoroutineScope, UsbDeviceConnection {

    /**
     * A fresh Job lets close cancel only this connection's coroutines.
     */
    override val coroutineContext = ioDispatcher + Job()
    /**
     * Unlimited capacity keeps send from suspending, so the reader never stalls on slow consumers.
     */
    override val dataChannel = Channel<ByteArray>(Channel.UNLIMITED)
    private val logger = Log.get("UsbDeviceConnection")

    init {
        readData()
    }

    private fun readData(): Job = launch {
        while (true) {
            val bytes = connectionWrapper.readWithUsbRequest(
                defaultEndpoints.read
            )
            // A null read ends the loop, and closing the channel ends the consumers' iteration.
            if (bytes == null) {
                logger.e("Cannot read data, closing data channel")
                dataChannel.close()
                break
            }

            dataChannel.send(bytes)
        }
    }

    override suspend fun close() {
        // Waits for the reader to stop so no read is still running when the interface is released.
        coroutineContext[Job]?.cancelAndJoin()

        connectionWrapper.releaseInterface(
            defaultEndpoints.endpointInterface
        )
        connectionWrapper.close()
        dataChannel.close()
    }

    override fun write(data: ByteArray): Deferred<Boolean> = async {
        val endpoint = defaultEndpoints.write
        // With a maxPacketSize of 64, 150 bytes go out as chunks of 64, 64 and 22.
        data.asSequence().chunked(endpoint.maxPacketSize).map { it.toByteArray() }.forEach { buffer ->
            val writtenBytes = connectionWrapper.bulkTransfer(
                endpoint,
                buffer,
                0
            )

            // A short write abandons the remaining chunks and resolves to false.
            if (writtenBytes < buffer.size) {
                logger.e("Cannot write to usb device. Written byte count: $writtenBytes")
                return@async false
            }
        }

        return@async true
    }
}
