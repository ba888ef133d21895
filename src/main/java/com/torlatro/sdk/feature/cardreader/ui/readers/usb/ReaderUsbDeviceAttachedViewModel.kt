/*
 * Works out, once at creation, the query parameters for pairing the USB reader matching this
 * device, published through a flow starting at Fetching. It fails when a transaction and an active
 * reader both exist, or when reader info, model support or connection data is missing; otherwise
 * it waits for the reader to connect, then maps its serial, model, color and Bluetooth address
 * into parameters.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers.usb

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ConnectedReaderInfoProvider
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal class ReaderUsbDeviceAttachedViewModel(
    private val readerInfoProvider: ConnectedReaderInfoProvider,
    private val usbDevice: UsbDevice,
    private val getActiveTransaction: () -> Transaction?,
    private val hasActiveReader: suspend () -> Boolean,
    private val waitReaderConnectToUsb: suspend (readerSerialNo: String) -> Unit,
) : ViewModel() {
    private val _directPairUriState = MutableStateFlow<DirectPairUriState>(DirectPairUriState.Fetching)
    val directPairUriState: StateFlow<DirectPairUriState> = _directPairUriState

    init {
        setUriInfoState()
    }

    private fun setUriInfoState() {
        viewModelScope.launch {
            // The && short-circuit means the suspending hasActiveReader runs only when a
            // transaction exists.
            if (getActiveTransaction() != null && hasActiveReader()) {
                _directPairUriState.value = DirectPairUriState.Failed
                return@launch
            }

            // Only USB reader entries are kept, and the first whose device equals this one is
            // used.
            val info = readerInfoProvider
                .getConnectedReaderInfoList()
                .filterIsInstance<ReaderInfo.UsbReaderInfo>()
                .firstOrNull { it.usbDevice == usbDevice }

            if (info == null) {
                _directPairUriState.value = DirectPairUriState.Failed
                return@launch
            }

            // Suspends until the reader with this serial connects; the state stays Fetching
            // meanwhile.
            waitReaderConnectToUsb(info.serialNumber)

            // Only DatecsV3 and DatecsV2 can be paired this way; any other model ends in Failed.
            val model = when (info.readerModel) {
                ReaderModel.DatecsV3 -> "v3"
                ReaderModel.DatecsV2 -> "v2"
                else -> null
            }

            if (model == null) {
                _directPairUriState.value = DirectPairUriState.Failed
                return@launch
            }

            // Any other color is sent as -1, giving "color" to "-1".
            val color = when (info.readerColor) {
                ReaderColor.White -> 0
                ReaderColor.Black -> 1
                else -> -1
            }

            val queryParams = mutableListOf(
                "pair-type" to "usb",
                "device" to info.serialNumber,
                "color" to "$color",
                "model" to model
            )
            // "bt-address" is appended only when the reader reports a Bluetooth address.
            info.bluetoothAddress?.let {
                queryParams += "bt-address" to it
            }

            _directPairUriState.value = DirectPairUriState.Successful(
                queryParams = queryParams,
                activeTransaction = getActiveTransaction()
            )
        }
    }
}
