/*
 * Describes a Bluetooth device by name and address that can open a socket for a given service
 * UUID.
 */
package com.obdatra.sdk.core.internal.bluetooth

import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.util.UUID

interface Device {
    val name: String
    val address: String

    @Throws(IOException::class)
    fun createSocket(uuid: UUID): BluetoothSocket
}
