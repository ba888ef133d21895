/*
 * A closeable Bluetooth characteristic identified by its UUID.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import java.io.Closeable
import java.util.UUID

internal interface  Characteristic: Closeable {
    val uuid: UUID
}
