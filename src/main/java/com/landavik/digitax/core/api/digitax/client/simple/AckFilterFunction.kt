/*
 * Wraps the suspending ACK/NAK check as a plain (Byte) -> Boolean predicate by blocking the
 * calling thread until the check finishes.
 */
package com.landavik.digitax.core.api.digitax.client.simple

import kotlinx.coroutines.runBlocking

private class AckFilterFunction(private val protocol: SimpleProtocol) : (Byte) -> Boolean {
    override fun invoke(byte: Byte) = runBlocking {
        AckFilterCheck(protocol).check(byte)
    }
}
