/*
 * Models a usable transport as either Bluetooth or a wrapped ReaderTransport.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

internal sealed interface AvailableTransport {

    object BluetoothTransport : AvailableTransport

    data class Transport(val value: ReaderTransport) : AvailableTransport
}
