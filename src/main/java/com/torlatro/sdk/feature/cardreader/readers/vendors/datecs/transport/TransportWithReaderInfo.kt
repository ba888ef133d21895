/*
 * Pairs a reader transport with the reader info that describes its device.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

internal data class TransportWithReaderInfo(
    val transport: ReaderTransport,
    val readerInfo: ReaderInfo
)
