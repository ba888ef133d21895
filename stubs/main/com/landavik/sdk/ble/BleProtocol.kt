// Stand-in for the taximeter SDK's optional Bluetooth LE module, which is not in this tree and no
// registry serves. DigitaxTaximeter.start() already treats that module as optional: it catches
// NoClassDefFoundError from this constructor and reports BleNotSupported. This stand-in behaves
// exactly as the module's absence does, so LE devices are refused and Classic devices are unaffected.
package com.landavik.sdk.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.landavik.digitax.core.api.digitax.client.Protocol
import com.landavik.digitax.core.api.digitax.client.Request
import com.landavik.digitax.core.api.digitax.model.Message
import kotlinx.coroutines.flow.StateFlow

class BleProtocol(context: Context, device: BluetoothDevice) : Protocol {
    init {
        throw NoClassDefFoundError("com/landavik/sdk/ble: Bluetooth LE module not present")
    }

    override suspend fun readMessage(): Message = throw UnsupportedOperationException()
    override suspend fun connect() = throw UnsupportedOperationException()
    override suspend fun disconnect() = throw UnsupportedOperationException()
    override suspend fun reconnect() = throw UnsupportedOperationException()
    override suspend fun send(request: Request) = throw UnsupportedOperationException()
    override val connectionState: StateFlow<Boolean> get() = throw UnsupportedOperationException()
    override val lastReceivedTransmission: Long get() = throw UnsupportedOperationException()
}
