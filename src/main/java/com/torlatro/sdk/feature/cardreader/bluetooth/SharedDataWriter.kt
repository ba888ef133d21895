/*
 * Serializes concurrent writes into ordered MTU-sized chunks handed to the injected write function
 * under one fair lock. Each caller draws a ticket and sends only while it equals currentTicket, so
 * messages never interleave. close, error and verify only wake the waiting writers.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import com.torlatro.sdk.io.DataChunk
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.min

internal class SharedDataWriter(
    private val write: (DataWriter, DataChunk, Int, Int) -> Boolean,
) : DataWriter {
    private val lock = ReentrantLock(true)
    private val ready = lock.newCondition()!!
    private var currentTicket = 0
    private var nextTicket = 0
    private var error: Throwable? = null
    private var isClosed: Boolean = false

    override fun close() {
        lock.withLock {
            isClosed = true
            ready.signalAll()
        }
    }

    override fun error(error: Throwable) {
        lock.withLock {
            this.error = error
            ready.signalAll()
        }
    }

    override fun verify() {
        lock.withLock {
            ready.signalAll()
        }
    }

    @Throws(IOException::class)
    override fun write(data: DataChunk, mtu: Int) {
        lock.withLock {
            // Tickets wrap to 0 after Int.MAX_VALUE, as currentTicket does below, so the two
            // counters stay comparable.
            val ticket = nextTicket
            if (ticket == Int.MAX_VALUE) {
                nextTicket = 0
            } else {
                nextTicket = ticket + 1
            }
            var from = 0
            while (!isClosed) {
                val error = error
                if (error != null) {
                    throw IOException("Can't write data.", error)
                }
                // Only the writer holding the current ticket sends; the others wait for their turn
                var sent = ticket == currentTicket && run {
                    // Runs once all bytes are sent, or at once for empty data. It passes the turn
                    // to the next ticket and wakes the waiters. Example: size 50 and mtu 20 send
                    // [0,20), [20,40) and [40,50), and then reach this branch.
                    if (from == data.size) {
                        if (currentTicket == Int.MAX_VALUE) {
                            currentTicket = 0
                        } else {
                            currentTicket += 1
                        }
                        ready.signalAll()
                        return
                    }
                    val sendSize = min(mtu, data.size - from)
                    write.invoke(this, data, from, from + sendSize)
                        .also { from += sendSize }
                }

                // A writer waits for a signal here if it does not hold the turn or if write
                // returned false. The signal comes from verify, close, error or the writer that
                // finishes.
                if (!sent) {
                    sent = ready.await(10, TimeUnit.SECONDS)
                    if (!sent) {
                        // Ten seconds with no signal stores a TimeoutException as the shared
                        // error. This writer and every other one then throw on their next pass.
                        this.error = TimeoutException()
                        ready.signalAll()
                    }
                }
            }
        }
    }
}
