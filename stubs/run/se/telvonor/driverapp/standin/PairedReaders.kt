// Stand-in of the driver's earlier pairing of the card reader stand-in: records it in the SDK's own reader storage the
// way the SDK's pairing screens leave a paired reader (keyed by its Bluetooth address), with the details the reader
// reports about itself (CardReader.deviceInfo).
package se.telvonor.driverapp.standin

import android.content.Context
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage

object PairedReaders {
    @JvmStatic
    fun record(context: Context, deviceId: String) {
        Storage.create(context, deviceId).readers.replace(
            CardReader.ADDRESS,
            CardReaderInfo(
                model = ReaderModel.DatecsV1,
                name = CardReader.NAME,
                color = ReaderColor.White,
                serial = CardReader.SERIAL.toString().padStart(10, '0'),
                capabilities = ReaderCapabilities(true, true, true, false, false),
                software = ReaderSoftwareInfo(0x010c0007, "1.12.0.7", "2.1.0.3", "4.20"),
            ),
        )
    }
}
