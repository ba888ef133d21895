/*
 * Registers a reader under its device address and model, and forgets it by address.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

interface ReaderStateManager {
    fun register(deviceAddress: String, model: ReaderModel, reader: Reader)
    fun forget(deviceAddress: String)
}
