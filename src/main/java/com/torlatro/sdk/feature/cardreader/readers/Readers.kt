/*
 * Gathers helpers for the reader layer: the XOR checksum of a byte range, a creator and a copy for
 * CardReaderStats, and the factory that picks the reader class for a paired device.
 * Reader.Companion.create switches on the model. V1 gets a Bluetooth peripheral and a V1
 * transport, V2 and V3 get a peripheral plus a transport navigator built over a USB helper and the
 * transactions manager, and TouchV1 throws. Every reader made here starts in
 * DatecsReader.State.Initial and runs on EventsLoop.readers.
 */
package com.torlatro.sdk.feature.cardreader.readers

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV2
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderV1TransportImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderV2TransportImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderV3TransportImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1.DatecsReaderTouchV1Manager
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.DatecsReaderTransportNavigator
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.usb.ReaderTransportUtil
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus

/**
 * XOR of [length] bytes from [offset]: the checksum that ends every frame.
 */
fun ByteArray.calculateXorChecksum(offset: Int, length: Int): Byte {
    var checksum = 0
    // Each byte is widened to Int with its sign kept. The XOR of the low 8 bits is unaffected, and
    // toByte keeps only those bits; for example, 0x02 xor 0x03 gives 0x01. A length of 0 gives 0,
    // and a range past the array throws IndexOutOfBoundsException.
    for (i in offset until offset + length) checksum = checksum xor this[i].toInt()
    return checksum.toByte()
}

/**
 * Builds stats from any subset of values; each one left out stays null.
 */
fun CardReaderStats.Companion.create(
    cardPresenceState: CardPresenceState? = null,
    batteryState: ReaderBatteryState? = null,
    status: ReaderUpdateStatus? = null,
): CardReaderStats = CardReaderStatsImpl(cardPresenceState, batteryState, status)

/**
 * [isCharging], when given, keeps the battery level and sets only the charging flag; an unknown
 * level stays unknown.
 */
fun CardReaderStats.copy(
    cardPresenceState: CardPresenceState? = this.cardPresenceState,
    batteryState: ReaderBatteryState? = this.batteryState,
    updateStatus: ReaderUpdateStatus? = this.updateStatus,
    isCharging: Boolean? = null,
): CardReaderStats = CardReaderStatsImpl(
    cardPresenceState,
    if (isCharging == null) batteryState else when (batteryState) {
        is ReaderBatteryState.Charging -> ReaderBatteryState.create(isCharging, batteryState.level)
        is ReaderBatteryState.NotCharging -> ReaderBatteryState.create(isCharging, batteryState.level)
        else -> batteryState
    },
    updateStatus,
)

/**
 * The reader for a paired device: the Datecs reader of its model on that model's link. Readers of
 * the terminal's own pinpad (TouchV1) are not made on this device.
 */
internal fun Reader.Companion.create(
    touchV1Manager: DatecsReaderTouchV1Manager,
    bluetooth: Bluetooth,
    tag: String,
    info: CardReaderInfo,
    userConfigState: com.torlatro.sdk.commons.state.State<UserConfig>,
    usbManager: UsbManager,
    transactionsManager: TransactionsManager,
): Reader = when (info.model) {
    // V1 gets only the peripheral, the name and its transport; unlike V2 and V3 it takes no
    // colour, user config or navigator.
    ReaderModel.DatecsV1 -> DatecsReaderV1(
        bluetooth.peripheral(tag, 1), info.name, EventsLoop.readers, ReaderV1TransportImpl(tag), DatecsReader.State.Initial,
    )
    // The same peripheral object goes to both the reader and its navigator.
    ReaderModel.DatecsV2 -> bluetooth.peripheral(tag, 2).let { peripheral ->
        DatecsReaderV2(
            peripheral, info.name, info.color, userConfigState,
            DatecsReaderTransportNavigator.create(peripheral, ReaderTransportUtil.create(usbManager, info.name, null), transactionsManager),
            EventsLoop.readers, ReaderV2TransportImpl(), DatecsReader.State.Initial,
        )
    }
    // V3 is built like V2, but asks for its peripheral with an extra true argument and uses the V3
    // transport.
    ReaderModel.DatecsV3 -> bluetooth.peripheral(tag, 2, true).let { peripheral ->
        DatecsReaderV3(
            peripheral, info.name, info.color, userConfigState,
            DatecsReaderTransportNavigator.create(peripheral, ReaderTransportUtil.create(usbManager, info.name, null), transactionsManager),
            EventsLoop.readers, ReaderV3TransportImpl(), DatecsReader.State.Initial,
        )
    }
    // TouchV1 is rejected with AssertionError, and the message names the reader from
    // touchV1Manager. Because this when is an expression, it must cover every ReaderModel, so a
    // new model needs a branch here.
    ReaderModel.DatecsTouchV1 -> throw AssertionError("The terminal's own reader (${touchV1Manager.info.name}) is not made on this device")
}
