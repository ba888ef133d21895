/*
 * Exposes the characteristic writer and crone command reader of a connected transport state, so
 * callers can reach both without checking which state it is.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommandReaderV1

internal interface TransportStateWithConnection {
    val writer: CharacteristicValueWriter

    val reader: CroneCommandReaderV1
}
