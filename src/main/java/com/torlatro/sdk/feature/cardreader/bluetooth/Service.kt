package com.torlatro.sdk.feature.cardreader.bluetooth

import java.io.Closeable
import java.util.UUID

/**
 * A service a peripheral offers (a GATT service, or an RFCOMM service of a classic device) with
 * the characteristics it was found with; closing it closes them.
 */
internal interface Service : Closeable {
    val uuid: UUID
    val characteristics: List<Characteristic>
}
