/*
 * A device known by address, whose service list may throw I/O, security or interruption
 * exceptions, with an optional shutdown callback.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import java.io.IOException

internal interface Peripheral {

    val address: String

    @get:Throws(IOException::class, SecurityException::class, InterruptedException::class)
    val services: List<Service>

    fun setOnShutdownCallback(callback: (() -> Unit)?)
}
