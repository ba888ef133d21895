/*
 * Defines the byte-level vocabulary for talking to the reader. It holds tag, status and
 * command-code constants, builders that pack display and pairing payloads into byte arrays, and
 * parsers that turn a received CroneCommand's TLV elements into domain objects. Outgoing traffic
 * goes through ReaderCommand.toCroneCommand, which picks a command code and payload for each
 * command type and hands them to CommandBuilder with the caller's sequence number. Most payload
 * builders share the Buffer TLV writers at the end, which write a tag byte OR'd with a group, a
 * one-byte length and a big-endian value, and then drain the buffer with readByteArray. Each
 * parser starts a fresh tlvReader and walks its elements through the generateSequence helper until
 * next() returns null, usually keeping default values when an expected tag is absent.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.payment.CardPaymentApp
import com.torlatro.sdk.feature.cardreader.payment.Cvm
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.torlatro.sdk.feature.cardreader.readers.TlvTag
import com.torlatro.sdk.feature.cardreader.readers.calculateXorChecksum
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.v3.toTippingEvent
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.v3.toTippingEventTagError
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.v3.toTippingEventTagMethod
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.v3.toTippingEventTagOptionNumber
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.v3.toTippingEventTagScreen
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.v3.toTippingEventTagStyle
import com.torlatro.sdk.feature.tipping.core.v3.TippingCompletedEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagError
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagMethod
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagOptionNumber
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagScreen
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagStyle
import okio.Buffer
import java.nio.charset.Charset

/**
 * Matched against each element's tag by toCvm, and only a one-byte value is decoded there.
 */
const val CVM_TAG = 0x08.toLong()

/**
 * Bit masks tested against the second byte of the INFO_TAG_HW_CAPABILITIES element in
 * toDeviceInfo. A value of 0x11 there sets both flags.
 */
const val SUPPORTS_CONTACTLESS = 0x01

const val SUPPORTS_MAGSTRIPE = 0x10

/**
 * Info tags compared with element.tag in toDeviceInfo. Most of them have an expected length there,
 * and elements of other lengths are ignored.
 */
const val INFO_TAG_SW_VERSION = 0x01.toLong()

const val INFO_TAG_FW_VERSION = 0x09.toLong()

const val INFO_TAG_BT_VERSION = 0x0a.toLong()

const val INFO_TAG_DEVICE_SERIAL_NR = 0x03.toLong()

const val INFO_TAG_HARDWARE_MODEL = 2.toLong()

const val INFO_TAG_BT_ADDRESS = 0x13.toLong()

const val INFO_TAG_HW_CAPABILITIES = 0x0c.toLong()

const val INFO_TAG_BATTERY_STAT = 0x07.toLong()

const val INFO_TAG_PAYMENT_METHOD = 0x0f.toLong()

const val INFO_TAG_DUKPT_KSN = 0x06.toLong()

const val STATUS_OK = 0

const val STATUS_CANCEL_TX_DEVICE_IDLE = 0x1e

const val PAYMENT_METHOD_CHIP = 0

const val PAYMENT_METHOD_CONTACTLESS = 1

const val PAYMENT_METHOD_MAGSTRIPE = 2

const val STATUS_CHECK_VALUE_TIMOUT = 0x09

/**
 * Sent as the first byte of the finalize-bonding payload when the check value was not confirmed. A
 * confirmed value sends 0 instead.
 */
const val STATUS_CHECK_VALUE_REJECTED = 0x12

/**
 * OR'd into the tag by every Buffer TLV writer unless another group is passed, so tag 0x01 goes
 * out as 0xC1.
 */
const val TAG_GROUP_PRIVATE = 0xc0.toLong()

/**
 * Accepted values for the size byte of buildDisplayTextPayload. Any other value makes that builder
 * throw an AssertionError.
 */
const val TEXT_SIZE_SMALL = 0.toByte()

const val TEXT_SIZE_LARGE = 1.toByte()

const val TEXT_ALIGNMENT_NONE = 0.toByte()

const val TEXT_ALIGNMENT_RIGHT = 1.toByte()

const val TEXT_ALIGNMENT_LEFT = 2.toByte()

const val TEXT_ALIGNMENT_CENTER = 3.toByte()

const val GRATUITY_ERROR_TIMEOUT = 0x09

const val GRATUITY_ERROR_CANCELED = 0x12

const val TEXT_CODEPAGE_LATIN1 = 0.toByte()

const val TEXT_CODEPAGE_LATIN2 = 1.toByte()

const val TEXT_CODEPAGE_LATIN3 = 2.toByte()

const val TEXT_CODEPAGE_LATIN4 = 3.toByte()

const val TEXT_CODEPAGE_CYRILLIC = 4.toByte()

const val TEXT_CODEPAGE_ARABIC = 5.toByte()

const val TEXT_CODEPAGE_GREEK = 6.toByte()

const val TEXT_CODEPAGE_HEBREW = 7.toByte()

const val TEXT_CODEPAGE_LATIN5 = 8.toByte()

const val TEXT_CODEPAGE_LATIN6 = 9.toByte()

/**
 * Screen geometry used only by buildDisplayTextPayload. Lines wrap at 20 characters, and text is
 * centred vertically in a 32-pixel-high area using 8 or 16 pixels per line.
 */
private const val MAX_CHARS_IN_LINE = 20

private const val SMALL_FONT_HEIGHT = 8

private const val LARGE_FONT_HEIGHT = 16

private const val SCREEN_HEIGHT = 32

/**
 * Command codes passed to CommandBuilder and compared with CroneCommand.command, as
 * fixReaderResponse does for COMMAND_CAPTURE_GRATUITY.
 */
const val COMMAND_RESET = 0x100

const val COMMAND_DEVICE_INFO = 0x101

const val COMMAND_GET_CARD_STATUS = 0x102

const val COMMAND_INIT_BARCODE_SCANNER = 0x103

const val COMMAND_SET_BRIGHTNESS = 0x105

const val COMMAND_SET_VOLUME = 0x106

const val COMMAND_INIT_TX = 0x401

const val COMMAND_TRANSACTION_COMPLETED = 0x482

const val COMMAND_CARD_INSERTED = 0x8193

const val COMMAND_CARD_REMOVED = 0x8194

const val COMMAND_CARD_SWIPED = 0x8195

const val COMMAND_DEVICE_CVM_REQUIRED = 0x819e

const val COMMAND_TRY_OTHER_INTERFACE = 0x81a2

const val COMMAND_CTLS_CARD_READ = 0x8196

const val COMMAND_ONLINE_AUTH_REQUIRED = 0x481

const val COMMAND_ONLINE_PIN_COMPLETED = 0x483

const val COMMAND_CONFIRMATION_VALUE = 0x802

const val COMMAND_TRY_OTHER_CARD = 0x81a1

const val COMMAND_DISPLAY_TOGGLE = 0x50f

const val COMMAND_NONCE_VALUE = 0x803

const val COMMAND_DISPLAY_CHECK_VALUE = 0x804

const val COMMAND_FINALIZE_BONDING = 0x805

const val COMMAND_DISPLAY_TEXT = 0x501

const val COMMAND_CLEAR_SCREEN = 0x503

const val COMMAND_DISPLAY_STATUS_BAR = 0x505

const val COMMAND_DISPLAY_PROMPT = 0x509

const val COMMAND_DISPLAY_TEXT_V3 = 0x511

const val COMMAND_DISPLAY_RECTANGLE = 0x50B

const val COMMAND_DISPLAY_BUTTON = 0x50e

const val COMMAND_CHARGING_STOPPED = 0x8298

const val COMMAND_CHARGING_STARTED = 0x8297

const val COMMAND_DISPLAY_INPUT_FIELD = 0x50A

const val COMMAND_DISPLAY_SCREEN = 0x510

const val COMMAND_INIT_GRATUITY_V3 = 0x409

const val COMMAND_COMPLETE_PAIRING = 0x80a4

const val COMMAND_CANCEL_TX = 0x403

const val COMMAND_PIN_ENTRY_CANCELED = 1180

const val COMMAND_PIN_ENTRY_STARTED = 1178

const val COMMAND_SELECT_APP = 0x407

const val COMMAND_PIN_DIGIT_ENTERED = 0x49f

const val COMMAND_CANCEL_GRATUITY = 0x406

const val COMMAND_CAPTURE_GRATUITY = 0x405

const val COMMAND_START_PAIRING = 0x801

const val COMMAND_PIN_ENTRY_SCREEN_SHOWN = 0x4a6

const val COMMAND_TIPPING_COMPLETED = 0x6b0

const val COMMAND_TIPPING_IN_PROGRESS = 0x6b1

/**
 * Packs a fixed 10-byte header followed by the text: clear flag, alignment, two-byte width, font
 * size, a zero byte, then y before x as two bytes each. Okio writes shorts big-endian. Unlike
 * buildDisplayTextPayload, the text is neither wrapped nor centred here.
 */
internal fun buildDisplayTextV3Command(clearScreen: Boolean, alignment: Byte, width: Short, fontSize: Byte, y: Short, x: Short, text: String) =
    Buffer().run {
        writeByte(if (clearScreen) 1 else 0)
        writeByte(alignment.toInt())
        writeShort(width.toInt())
        writeByte(fontSize.toInt())
        writeByte(0)
        writeShort(y.toInt())
        writeShort(x.toInt())
        // String.toByteArray replaces characters that Windows-1252 cannot map instead of failing.
        write(text.toByteArray(Charset.forName("Windows-1252")))
        readByteArray()
    }

/**
 * Emits the screen name under tag 0x01, then one 0x02 element per parameter in list order, so
 * repeated 0x02 tags are expected. With no parameters only the name is sent.
 */
internal fun buildDisplayScreenCommand(screenName: String, parameters: List<ScreenDynamicParameter> = emptyList()): ByteArray {
    return Buffer().run {
        writeTLVString(0x01, screenName)
        parameters.forEach { param ->
            writeTLVByteArray(0x02, param.toByteArray())
        }
        readByteArray()
    }
}

/**
 * Coordinates and both option images are always written. Colour and size are added as 3-byte
 * values only when non-null, so the payload length depends on which are given.
 */
internal fun buildDisplayToggleCommand(x: Short, y: Short, backgroundImageFirstOption: Byte, backgroundImageSecondOption: Byte, textColor: Int? = null, textSize: Int? = null): ByteArray {
    return Buffer().run {
        writeTLVShort(0x01, x)
        writeTLVShort(0x02, y)
        writeTLVByte(0x03, backgroundImageFirstOption)
        writeTLVByte(0x04, backgroundImageSecondOption)
        if (textColor != null) writeTLV3Bytes(0x05, textColor)
        if (textSize != null) writeTLV3Bytes(0x06, textSize)
        readByteArray()
    }
}

/**
 * Size and position tags 0x01 to 0x04 are always written. Tags 0x05 to 0x0b appear only for
 * non-null arguments. The character literals are simply the byte values 1 to 11.
 */
internal fun buildDisplayInputFieldCommand(
    width: Short,
    height: Short,
    x: Short,
    y: Short,
    placeHolder: String? = null,
    currentValue: String? = null,
    horizontalAlignment: Byte? = null,
    verticalAlignment: Byte? = null,
    fontSize: Byte? = null,
    textAlignment: Byte? = null,
    textColor: Int? = null,
): ByteArray {
    return Buffer().run {
        writeTLVShort('\u0001'.code.toByte(), width)
        writeTLVShort('\u0002'.code.toByte(), height)
        writeTLVShort('\u0003'.code.toByte(), x)
        writeTLVShort('\u0004'.code.toByte(), y)
        if (placeHolder != null) writeTLVString('\u0005'.code.toByte(), placeHolder)
        if (currentValue != null) writeTLVString('\u0006'.code.toByte(), currentValue)
        if (horizontalAlignment != null) writeTLVByte('\u0007'.code.toByte(), horizontalAlignment)
        if (verticalAlignment != null) writeTLVByte('\b'.code.toByte(), verticalAlignment)
        if (fontSize != null) writeTLVByte('\t'.code.toByte(), fontSize)
        if (textAlignment != null) writeTLVByte('\n'.code.toByte(), textAlignment)
        if (textColor != null) writeTLV3Bytes('\u000b'.code.toByte(), textColor)
        readByteArray()
    }
}

/**
 * The six status images are always sent in tags 0x01 to 0x06. The background image and colour are
 * appended only when given.
 */
internal fun buildDisplayStatusBarCommand(
    batteryEmptyImage: Byte,
    batteryBarImage: Byte,
    chargingImage: Byte,
    bluetoothImage: Byte,
    usbImage: Byte,
    wifiImage: Byte,
    backgroundImage: Byte? = null,
    backgroundColor: Int? = null,
): ByteArray {
    return Buffer().run {
        writeTLVByte(0x01, batteryEmptyImage)
        writeTLVByte(0x02, batteryBarImage)
        writeTLVByte(0x03, chargingImage)
        writeTLVByte(0x04, bluetoothImage)
        writeTLVByte(0x05, usbImage)
        writeTLVByte(0x06, wifiImage)
        if (backgroundImage != null) writeTLVByte(0x07, backgroundImage)
        if (backgroundColor != null) writeTLV3Bytes(0x08, backgroundColor)
        readByteArray()
    }
}

/**
 * With the default arguments, as used for the remove-card message, only tags 0x01 and 0x02 are
 * sent, six bytes in total.
 */
internal fun buildDisplayPromptPayload(prompt: ReaderPrompt, clearScreen: Boolean = true, x: Short? = null, y: Short? = null): ByteArray {
    return Buffer().run {
        writeTLVByte(0x01, if (clearScreen) 1 else 0)
        writeTLVByte(0x02, prompt.tag)
        if (x != null) writeTLVShort(0x03, x)
        if (y != null) writeTLVShort(0x04, y)
        readByteArray()
    }
}

/**
 * Always yields three bytes. For example, brightness 50 becomes C1 01 32.
 */
fun buildSetBrightnessCommand(brightness: Byte): ByteArray {
    return Buffer().run {
        writeTLVByte(0x01, brightness)
        readByteArray()
    }
}

/**
 * Same layout as buildSetBrightnessCommand: three bytes with the volume as the value.
 */
fun buildSetVolumeCommand(volume: Byte): ByteArray {
    return Buffer().run {
        writeTLVByte(0x01, volume)
        readByteArray()
    }
}

/**
 * Geometry and radius are always present. Fill and stroke colours are 3-byte values and are
 * skipped when null.
 */
fun buildDisplayRectangleCommand(width: Short, height: Short, x: Short, y: Short, radius: Byte, fillColor: Int? = null, strokeColor: Int? = null): ByteArray {
    return Buffer().run {
        writeTLVShort(0x01, width)
        writeTLVShort(0x02, height)
        writeTLVShort(0x03, x)
        writeTLVShort(0x04, y)
        writeTLVByte(0x05, radius)
        if (fillColor != null) writeTLV3Bytes(0x06, fillColor)
        if (strokeColor != null) writeTLV3Bytes(0x07, strokeColor)
        readByteArray()
    }
}

/**
 * Counts the screen lines the text occupies, treating each newline as a break and hard-wrapping
 * any run longer than maxCharsInLine. With a limit of 2, "abc" gives 2, because 'c' finds the line
 * full and the trailing partial line adds one more. "ab\n" gives 1, and an empty string gives 0.
 */
private fun countLines(text: String, maxCharsInLine: Int): Int {
    var charsInCurrentLine = 0
    var lines = 0

    text.forEach { currentChar ->
        val newLineCharacter = (currentChar == '\n')
        val currentLineFull = charsInCurrentLine == maxCharsInLine
        if (newLineCharacter) {
            charsInCurrentLine = 0
        } else if (currentLineFull) {
            // A character arriving on a full line opens the next line and counts itself, so the
            // count restarts at 1, not 0.
            charsInCurrentLine = 1
        } else {
            charsInCurrentLine += 1
        }
        if (newLineCharacter || currentLineFull) {
            lines += 1
        }
    }
    // The last line is counted only if it holds at least one character.
    return if (charsInCurrentLine > 0) { lines + 1 } else { lines }
}

/**
 * Word-wraps the text by turning the last space or newline inside each window of maxCharsInLine
 * characters into a newline, then counts the lines. With a limit of 10, "aaaa bbbb cccc" becomes
 * "aaaa bbbb\ncccc" with 2 lines. Text that fits, or that has no space at all, is returned
 * unchanged and counted with hard wrapping.
 */
internal fun prepareText(input: String, maxCharsInLine: Int): PrepareTextResult {
    return if (input.length > maxCharsInLine && input.contains(' ')) {
        val sb = StringBuilder(input)
        var index = maxCharsInLine - 1
        var lowerBound = 0
        while (index + 1 < input.length) {
            var spaceIndex = index
            // Scans the original input rather than the builder. Each replacement swaps one
            // character for one, so the indices stay aligned.
            while (spaceIndex >= lowerBound && input[spaceIndex] != ' ' && input[spaceIndex] != '\n') {
                spaceIndex--
            }
            // When the window has no break point, the word is left unbroken and the next window
            // starts right after the current one. countLines then counts the overflow as
            // hard-wrapped.
            if (spaceIndex >= lowerBound) {
                sb.replace(spaceIndex, spaceIndex + 1, "\n")
                index = spaceIndex
            }
            lowerBound = index + 1
            index += maxCharsInLine
        }
        val result = sb.toString()
        PrepareTextResult(result, countLines(result, maxCharsInLine))
    } else {
        PrepareTextResult(input, countLines(input, maxCharsInLine))
    }
}

/**
 * Packs a 6-byte header followed by the Windows-1252 text: clear flag, alignment, size, a zero
 * byte, then y and x as single bytes. Without a y value the text is centred vertically, so two
 * small lines give (32 - 2*8) / 2 = 8 and one large line gives (32 - 16) / 2 = 8. x defaults to 0.
 */
internal fun buildDisplayTextPayload(
    input: String,
    clear: Boolean = true,
    alignment: Byte = TEXT_ALIGNMENT_LEFT,
    size: Byte = TEXT_SIZE_SMALL,
    xCoordinate: Byte? = null,
    yCoordinate: Byte? = null,
): ByteArray {
    val textHeight =
        when (size) {
            TEXT_SIZE_SMALL -> SMALL_FONT_HEIGHT
            TEXT_SIZE_LARGE -> LARGE_FONT_HEIGHT
            else -> throw AssertionError("Unknown text size")
        }
    val (preparedText, linesCount) = prepareText(input, MAX_CHARS_IN_LINE)
    val startTextFromY =
        (SCREEN_HEIGHT - linesCount * textHeight) / 2

    val text = preparedText.toByteArray(Charset.forName("Windows-1252"))

    val byteArray = ByteArray(6 + text.size)
    byteArray[0] = if (clear) 0x01 else 0x00
    byteArray[1] = alignment
    byteArray[2] = size
    byteArray[3] = 0x00
    byteArray[4] = yCoordinate ?: startTextFromY.toByte()
    byteArray[5] = xCoordinate ?: 0x00
    text.copyInto(byteArray, 6)
    return byteArray
}

/**
 * Produces five bytes: the status byte, the length 3 and the KCV itself. A KCV of any other length
 * fails the require with IllegalArgumentException before anything is built.
 */
private fun buildFinalizeBonding(kcv: ByteArray, isConfirmed: Boolean): ByteArray {
    require(kcv.size == 3) { "KCV must be exact 3 bytes length" }
    return ByteArray(2 + kcv.size).apply {
        this[0] = if (isConfirmed) 0.toByte() else STATUS_CHECK_VALUE_REJECTED.toByte()
        this[1] = kcv.size.toByte()
        kcv.copyInto(this, destinationOffset = 2)
    }
}

private const val TIPPING_EVENT_TAG_ID = 193.toLong()
private const val TIPPING_EVENT_TAG_METHOD = 194.toLong()
private const val TIPPING_EVENT_TAG_AMOUNT = 40706.toLong()
private const val TIPPING_EVENT_TAG_SCREEN = 196.toLong()
private const val TIPPING_EVENT_TAG_STYLE = 197.toLong()
private const val TIPPING_EVENT_TAG_OPTION_NUMBER = 198.toLong()
private const val TIPPING_EVENT_TAG_ERROR = 195.toLong()

/**
 * Layout is the verify flag, a constant 1, the key length as one byte, then the key. StartPairing
 * packs its key with verify false, and VerifyKey packs its kcv with verify true.
 */
private fun packStartPairing(verify: Boolean, key: ByteArray) =
    ByteArray(key.size + 3).apply {
        this[0] = if (verify) 1 else 0
        this[1] = 1
        this[2] = key.size.toByte() // key length
        key.copyInto(this, destinationOffset = 3)
    }

/**
 * For COMMAND_CAPTURE_GRATUITY responses, zeroes the first raw byte and recomputes the last byte
 * with calculateXorChecksum over indices 0 up to lastIndex, because changing the first byte alters
 * that checksum. Every other command is returned as the same instance.
 */
internal fun CroneCommand.fixReaderResponse(): CroneCommand {
    return if (command == COMMAND_CAPTURE_GRATUITY) {
        rawData().let {
            it[0] = 0
            it[it.lastIndex] = it.calculateXorChecksum(0, it.lastIndex)
            CroneCommand.wrap(it)
        }
    } else {
        this
    }
}

private fun buildGetDeviceInfo(builder: CommandBuilder): CommandBuilder {
    // Requested info tags, each combined with the private tag group
    return builder.data(byteArrayOf(-61, -62, -52, -63, -55, -54, -57, -58))
}

/**
 * Runs the block with the receiver as this, so callers can write reader.generateSequence { next()
 * }. The sequence ends at the first null, and under Kotlin's contract for this overload it can be
 * iterated only once.
 */
fun <R, T : Any> R.generateSequence(block: R.() -> T?): Sequence<T> =
    kotlin.sequences.generateSequence { block(this) }

/**
 * Built bytes that already carry a checksum are wrapped as they are. Otherwise the command code is
 * read big-endian from the first two bytes (0x04 0x01 gives 0x401), and a new command is built
 * with the caller's seq, passing the raw bytes to data with offset 5.
 */
internal fun ParametrisedCommand.Builder.toCroneCommand(seq: Short): CroneCommand {
    return if (hasChecksum) {
        CroneCommand.wrap(build())
    } else {
        build().let { rawCommand ->
            val command = (rawCommand[0].toInt() and 0xff).shl(8) or (rawCommand[1].toInt() and 0xff)
            CommandBuilder(seq, command).data(rawCommand, 5).build()
        }
    }
}

/**
 * Maps each supported command type to a command code and payload, built with the caller's seq.
 * Wrapper commands from the configurator, descriptor fetchers and transaction authorizer delegate
 * to their inner command's toCroneCommand. useDisplayPromptCommand matters only for the
 * remove-card case. Any other type throws IllegalArgumentException naming the class.
 */
internal fun ReaderCommand.toCroneCommand(seq: Short, useDisplayPromptCommand: Boolean = false): CroneCommand {
    return when (this) {
        is DatecsReaderCommand.StartPairing -> packStartPairing(false, key).let { data -> CommandBuilder(seq, COMMAND_START_PAIRING).data(data).build() }
        is DatecsReaderCommand.VerifyKey -> packStartPairing(true, kcv).let { data -> CommandBuilder(seq, COMMAND_START_PAIRING).data(data).build() }
        is DatecsReaderCommand.ShareConfirm -> CommandBuilder(seq, COMMAND_CONFIRMATION_VALUE).data(confirm).build()
        is DatecsReaderCommand.ShareNonce -> CommandBuilder(seq, COMMAND_NONCE_VALUE).data(nonce).build()
        is DatecsReaderCommand.DisplayCheckValue -> CommandBuilder(seq, COMMAND_DISPLAY_CHECK_VALUE).build()
        is DatecsReaderCommand.FinalizeBonding -> CommandBuilder(seq, COMMAND_FINALIZE_BONDING).data(buildFinalizeBonding(kcv, isConfirmed)).build()
        is DatecsReaderCommand.DebugCommand -> { CommandBuilder(seq, this.command).apply { this@toCroneCommand.data?.let { data(it) } }.build() }
        is ManagerReaderCommand.GetInfo -> buildGetDeviceInfo(CommandBuilder(seq, COMMAND_DEVICE_INFO)).build()
        is ReaderConfigurator.Command.BatchCommand -> command.toCroneCommand(seq)
        is DatecsUpdateDescriptorsFetcher.Command.RunCommand -> command.toCroneCommand(seq)
        is DatecsDescriptorsFetcherCommands.RunCommand -> command.toCroneCommand(seq)
        is TransactionAuthorizerReaderCommand.RunCommand -> command.toCroneCommand(seq)
        is RemoveCardCommand.ShowRemoveCardMessage -> {
            // Chooses between the prompt command, which sends the displayPrompt tag, and the text
            // command, which sends message centred in small font. Both clear the screen first.
            if (useDisplayPromptCommand) {
                val bytes = buildDisplayPromptPayload(displayPrompt)
                CommandBuilder(seq, COMMAND_DISPLAY_PROMPT).data(bytes).build()
            } else {
                val bytes = buildDisplayTextPayload(message, clear = true, alignment = TEXT_ALIGNMENT_CENTER, size = TEXT_SIZE_SMALL)
                CommandBuilder(seq, COMMAND_DISPLAY_TEXT).data(bytes).build()
            }
        }

        is TransactionsInitializer.Command.SelectExtApp -> {
            // The app id is narrowed with toByte into a one-byte payload.
            CommandBuilder(seq, COMMAND_SELECT_APP).data(byteArrayOf(appId.toByte())).build()
        }
        else -> throw IllegalArgumentException("Unsupported command ${this::class.java.simpleName}")
    }
}

/**
 * Position, background image and primary text are always written. Each styling field and the
 * secondary text are optional, and the secondary colour, size and style are written whenever they
 * are non-null, even without secondaryText.
 */
internal fun buildDisplayButtonCommand(
    x: Short, y: Short,
    backgroundImage: Byte,
    primaryText: String,
    primaryTextColor: Int? = null,
    primaryTextSize: Byte? = null,
    primaryTextStyle: Byte? = null,
    secondaryText: String? = null,
    secondaryTextColor: Int? = null,
    secondaryTextSize: Byte? = null,
    secondaryTextStyle: Byte? = null
): ByteArray {
    return Buffer().run {
        writeTLVShort(0x01, x)
        writeTLVShort(0x02, y)
        writeTLVByte(0x03, backgroundImage)
        writeTLVString(0x04, primaryText)
        if (primaryTextColor != null) writeTLV3Bytes(0x05, primaryTextColor)
        if (primaryTextSize != null) writeTLVByte(0x06, primaryTextSize)
        if (primaryTextStyle != null) writeTLVByte(0x07, primaryTextStyle)
        if (secondaryText != null) writeTLVString(0x08, secondaryText)
        if (secondaryTextColor != null) writeTLV3Bytes(0x09, secondaryTextColor)
        if (secondaryTextSize != null) writeTLVByte(0x0a, secondaryTextSize)
        if (secondaryTextStyle != null) writeTLVByte(0x0b, secondaryTextStyle)
        readByteArray()
    }
}

/**
 * Walks the top-level elements, keeps those tagged 0x6F, and inside each reads every 0xA5 element
 * as one application. Each application's descriptors give a name and a priority. Applications are
 * numbered by appsCounter in reading order and returned sorted by priority. The sequence is lazy,
 * so the counter advances only while toList drives the pipeline.
 */
internal fun CroneCommand.toExtAppsList(): List<CardPaymentApp> {
    val tlvReader = tlvReader()
    val sequence = tlvReader.generateSequence { next() }
    var appsCounter = 0
    return sequence
        .filter { it.fullTag == 0x6FL }
        .flatMap { element ->
            element
                .read()
                .generateSequence { next() }
                .filter { it.fullTag == 0xA5L }
                .mapNotNull { appElement ->
                    var priority: Int = Int.MAX_VALUE
                    var localName: TlvTag? = null
                    var nonLocalizedName: TlvTag? = null
                    var codepage: TlvTag? = null
                    appElement.read().generateSequence { next() }.forEach { descriptorElement ->
                        when (descriptorElement.fullTag) {
                            0x50L -> nonLocalizedName = descriptorElement
                            0x9F12L -> localName = descriptorElement
                            0x9F11L -> codepage = descriptorElement
                            // Only the low nibble is kept, so 0x12 gives 2. Applications without
                            // this element keep Int.MAX_VALUE and sort after all others.
                            0x87L -> priority = descriptorElement[0].toInt() and 0x0f
                        }
                    }
                    // The local name is used only when a codepage element exists, its first byte
                    // names a charset available as ISO8859, and a local name is present. Otherwise
                    // the ASCII name from 0x50 is used, and an application with neither name is
                    // dropped by mapNotNull.
                    val appName = codepage?.let { codepage ->
                        val charset = runCatching { Charset.forName("ISO8859-${codepage[0]}") }.getOrNull()
                        charset?.let { localName?.valueAsString(it) }
                    } ?: nonLocalizedName?.valueAsString(Charset.forName("ASCII"))
                    // Ids are assigned before sorting, and sortedBy is stable, so applications
                    // with equal priority keep their reading order.
                    appName?.let { DatecsCardPaymentApp(appsCounter++, it, priority) }
                }
        }
        .sortedBy(DatecsCardPaymentApp::priority)
        .toList()
}

/**
 * Skips the first three bytes of the command's byte sequence and turns each remaining byte into
 * the character with that code.
 */
internal fun CroneCommand.toBarcode() = asSequence().toList().drop(3).joinToString(separator = "") { it.toInt().toChar().toString() }

/**
 * Returns on the first element whose tag is CVM_TAG and whose length is 1. Values 1 to 5 map to
 * the listed methods. Any other value, or no such element, gives Cvm.Unknown.
 */
internal fun CroneCommand.toCvm(): Cvm {
    val tlvReader = tlvReader()
    val tlvTagSequence = tlvReader.generateSequence {
        next()
    }
    tlvTagSequence.forEach {
        if (it.tag == CVM_TAG && it.size == 1) {
            return when (it[0]) {
                1.toByte() -> Cvm.OfflinePin
                2.toByte() -> Cvm.OnlinePin
                3.toByte() -> Cvm.Signature
                4.toByte() -> Cvm.NoCvm
                5.toByte() -> Cvm.OnDevice
                else -> Cvm.Unknown
            }
        }
    }

    return Cvm.Unknown
}

/**
 * Collects the one-byte error, style, method, screen and id elements and ignores other tags and
 * wrong lengths. A later duplicate tag overrides an earlier one. A missing id stays -1 before the
 * values go to the imported Int.toTippingEvent mapper.
 */
internal fun CroneCommand.toTippingEvent(): TippingEvent {
    val tlvReader = tlvReader()
    val tlvTagSequence = tlvReader.generateSequence {
        next()
    }

    var tippingEventTagError: TippingEventTagError = TippingEventTagError.Unknown
    var tippingEventTagStyle: TippingEventTagStyle = TippingEventTagStyle.Unknown
    var tippingEventTagMethod: TippingEventTagMethod = TippingEventTagMethod.Unknown
    var tippingEventTagScreen: TippingEventTagScreen = TippingEventTagScreen.Unknown
    var tippingEventTagId: Byte = -1

    tlvTagSequence
        .forEach { element ->
            when (element.fullTag) {
                TIPPING_EVENT_TAG_ERROR -> tippingEventTagError = if (element.size == 1) element[0].toTippingEventTagError() else tippingEventTagError
                TIPPING_EVENT_TAG_STYLE -> tippingEventTagStyle = if (element.size == 1) element[0].toTippingEventTagStyle() else tippingEventTagStyle
                TIPPING_EVENT_TAG_METHOD -> tippingEventTagMethod = if (element.size == 1) element[0].toTippingEventTagMethod() else tippingEventTagMethod
                TIPPING_EVENT_TAG_SCREEN -> tippingEventTagScreen = if (element.size == 1) element[0].toTippingEventTagScreen() else tippingEventTagScreen
                TIPPING_EVENT_TAG_ID -> tippingEventTagId = if (element.size == 1) element[0] else tippingEventTagId
            }
        }

    return tippingEventTagId.toInt().toTippingEvent(tippingEventTagError, tippingEventTagStyle, tippingEventTagMethod, tippingEventTagScreen)
}

/**
 * Uses the same scanning rules as toTippingEvent, but reads option number and amount instead of
 * error and id. The amount stays 0 when its element is missing or is not exactly six bytes.
 */
internal fun CroneCommand.toTippingCompletedEvent(): TippingCompletedEvent {
    val tlvReader = tlvReader()
    val tlvTagSequence = tlvReader.generateSequence {
        next()
    }

    var tippingEventTagId: TippingEventTagOptionNumber = TippingEventTagOptionNumber.NotSelect
    var tippingEventTagMethod: TippingEventTagMethod = TippingEventTagMethod.Unknown
    var tippingEventTagAmount: Long = 0
    var tippingEventTagScreen: TippingEventTagScreen = TippingEventTagScreen.Unknown
    var tippingEventTagStyle: TippingEventTagStyle = TippingEventTagStyle.Unknown

    tlvTagSequence
        .forEach { element ->
            when (element.fullTag) {
                TIPPING_EVENT_TAG_OPTION_NUMBER -> tippingEventTagId = if (element.size == 1) element[0].toTippingEventTagOptionNumber() else tippingEventTagId
                TIPPING_EVENT_TAG_METHOD -> tippingEventTagMethod = if (element.size == 1) element[0].toTippingEventTagMethod() else tippingEventTagMethod
                TIPPING_EVENT_TAG_AMOUNT -> if (element.size == 6) {
                    // Amount is BCD encoded, two digits per byte
                    var amount = 0L
                    element.forEach { byte ->
                        val byteAsLong = byte.toLong() and 0xFF
                        // Bytes 00 00 00 00 12 34 leave the amount at 0 until 0x12 adds 12, then
                        // 0x34 gives 12 * 100 + 34 = 1234. Six bytes hold up to twelve digits.
                        amount = amount * 100 + ((byteAsLong % 16) + (byteAsLong / 16) * 10)
                    }
                    tippingEventTagAmount = amount
                }
                TIPPING_EVENT_TAG_SCREEN -> tippingEventTagScreen = if (element.size == 1) element[0].toTippingEventTagScreen() else tippingEventTagScreen
                TIPPING_EVENT_TAG_STYLE -> tippingEventTagStyle = if (element.size == 1) element[0].toTippingEventTagStyle() else tippingEventTagStyle
            }
        }

    return TippingCompletedEvent(tippingEventTagAmount, tippingEventTagMethod, tippingEventTagScreen, tippingEventTagStyle, tippingEventTagId)
}

/**
 * Writes tag OR group, length 1, then the value, so tag 0x02 with value 5 gives C2 01 05.
 */
fun Buffer.writeTLVByte(tag: Byte, value: Byte, tagGroup: Byte = TAG_GROUP_PRIVATE.toByte()) {
    writeByte(tag.toInt() or tagGroup.toInt())
    writeByte(1)
    writeByte(value.toInt())
}

/**
 * Length 2 and a big-endian value, so tag 0x01 with 0x0140 gives C1 02 01 40.
 */
fun Buffer.writeTLVShort(tag: Byte, value: Short, tagGroup: Byte = TAG_GROUP_PRIVATE.toByte()) {
    writeByte(tag.toInt() or tagGroup.toInt())
    writeByte(2)
    writeShort(value.toInt())
}

/**
 * The length is one byte taken from value.size through writeByte, which keeps only its low eight
 * bits.
 */
fun Buffer.writeTLVByteArray(tag: Byte, value: ByteArray, tagGroup: Byte = TAG_GROUP_PRIVATE.toByte()) {
    writeByte(tag.toInt() or tagGroup.toInt())
    writeByte(value.size)
    write(value)
}

/**
 * Encodes as Windows-1252 and reuses writeTLVByteArray, so the length is the encoded byte count.
 */
fun Buffer.writeTLVString(tag: Byte, value: String, tagGroup: Byte = TAG_GROUP_PRIVATE.toByte()) {
    val textBytes = value.toByteArray(Charset.forName("Windows-1252"))
    writeTLVByteArray(tag, textBytes, tagGroup)
}

/**
 * Keeps the low 24 bits of value, most significant first. 0x123456 is written as the tag, 03, 12
 * 34 56, and the top byte of the Int is discarded.
 */
fun Buffer.writeTLV3Bytes(tag: Byte, value: Int, tagGroup: Byte = TAG_GROUP_PRIVATE.toByte()) {
    writeByte(tag.toInt() or tagGroup.toInt())
    writeByte(3)

    val b1 = (value shr 16) and 0xff
    val b2 = (value shr 8) and 0xff
    val b3 = value and 0xff
    writeByte(b1)
    writeByte(b2)
    writeByte(b3)
}

/**
 * Takes the first element with tag 0x14 and maps its first byte: 0 is the first attempt, 1 a retry
 * and 2 the last attempt. Other values, or no such element, give None.
 */
internal fun CroneCommand.toPinAttemptInfo(): PinAttemptInfo {
    val reader = tlvReader()
    return sequence { while (true) yield(reader.next() ?: break) }
        .filter { it.tag == 0x14L }
        .map {
            when (it[0]) {
                0.toByte() -> PinAttemptInfo.FirstAttempt
                1.toByte() -> PinAttemptInfo.Retry
                2.toByte() -> PinAttemptInfo.LastAttempt
                else -> PinAttemptInfo.None
            }
        }
        .firstOrNull() ?: PinAttemptInfo.None
}

/**
 * Decodes the BCD amount from the first element with tag 2, so 00 00 00 01 50 00 gives 15000. -1
 * signals that the element is missing or not six bytes long.
 */
internal fun CroneCommand.toGratuityAmount(): Long {
    val tlvReader = tlvReader()
    var value = -1L
    val amountElement = tlvReader.generateSequence { next() }.find { it.tag == 2L }
    if (amountElement != null && amountElement.size == 6) {
        value = 0
        amountElement.forEach { byte ->
            value *= 100
            var byteAsLong = byte.toLong() and 0xFF
            value += ((byteAsLong / 16) * 10) + (byteAsLong % 16)
        }
    }
    return value
}

/**
 * Returns as soon as an INFO_TAG_PAYMENT_METHOD element of length 1 is found, and an unknown value
 * there throws IllegalArgumentException. The find lambda otherwise always yields false, so the
 * whole sequence is scanned. Without a match the given method is returned, and if none was given
 * an AssertionError is thrown.
 */
internal fun CroneCommand.toPaymentMethod(method: PaymentMethod? = null): PaymentMethod {
    val tlvReader = tlvReader()
    val tlvTagSequence = tlvReader.generateSequence {
        next()
    }

    tlvTagSequence.find { element ->
        when (element.tag) {
            INFO_TAG_PAYMENT_METHOD -> {
                if (element.size == 1) {
                    return when (element[0].toInt()) {
                        PAYMENT_METHOD_MAGSTRIPE -> PaymentMethod.Swipe
                        PAYMENT_METHOD_CHIP -> PaymentMethod.Chip
                        PAYMENT_METHOD_CONTACTLESS -> PaymentMethod.Contactless
                        else -> throw IllegalArgumentException("Unknown payment method tag 0x${element[0].toInt()}")
                    }
                }
            }
        }
        false
    }
    return method ?: throw AssertionError("No payment method in command $this")
}

/**
 * Codes 0 to 2 map to named colours, and any other value gives Unknown.
 */
fun Int.toReaderColor() = when (this) {
    0 -> ReaderColor.White
    1 -> ReaderColor.Black
    2 -> ReaderColor.Ocean
    else -> ReaderColor.Unknown
}

/**
 * Reads every info element once, storing each recognised tag into its local value; a repeated tag
 * overwrites the earlier value. Elements with an unexpected length mostly leave the defaults in
 * place. Software info is assembled only at the end, because it needs two separate tags.
 */
internal fun CroneCommand.toDeviceInfo(): DatecsDeviceInfo {
    val tlvReader = tlvReader()
    val tlvTagSequence = tlvReader.generateSequence {
        next()
    }
    var serialNr: String? = null
    var swInfo: ReaderSoftwareInfo? = null
    var hardwareModel: String? = null
    var swVersion: String? = null
    var fwVersion: String? = null
    var btVersion: String? = null
    var buildNumber = 0L
    var cardDataOutputCapabilties: ReaderCapabilities? = null
    var batteryState: ReaderBatteryState = ReaderBatteryState.Unknown
    // Starts as 0xFF, which toInt turns into -1 in the result when no third capability byte is
    // reported.
    var supportedCurrencies: Byte = 0xFF.toByte()
    var bankNamesCount = 0
    var btAddress: String? = null
    tlvTagSequence
        .forEach { element ->
            when (element.tag) {
                INFO_TAG_SW_VERSION -> {
                    if (element.size == 4) {
                        swVersion = "${element[0].toUByte()}.${element[1].toUByte()}.${element[2].toUByte()}.${element[3].toUByte()}"
                        buildNumber = (
                            element[0].toUByte().toLong().shl(24) or
                                element[1].toUByte().toLong().shl(16) or
                                element[2].toUByte().toLong().shl(8) or
                                element[3].toUByte().toLong()
                            )
                    }
                }
                INFO_TAG_FW_VERSION -> {
                    if (element.size == 4) {
                        fwVersion = "${element[0].toUByte()}.${element[1].toUByte()}.${element[2].toUByte()}.${element[3].toUByte()}"
                    }
                }
                INFO_TAG_BT_VERSION -> {
                    if (element.size == 4) {
                        btVersion = "${if (element[0].compareTo(0) != 0) element[0].toUByte() else ""}" +
                            "${element[1].toUByte()}.${element[2].toUByte()}${element[3].toUByte()}"
                    }
                }
                INFO_TAG_DEVICE_SERIAL_NR -> {
                    if (element.size == 4) {
                        // The four bytes are read as an unsigned big-endian number and padded to
                        // ten decimal digits, so 00 00 30 39 gives "0000012345".
                        serialNr =
                            (
                                element[3].toUByte().toLong() or
                                    element[0].toUByte().toLong().shl(24) or
                                    element[1].toUByte().toLong().shl(16) or
                                    element[2].toUByte().toLong().shl(8)
                                ).toString().padStart(10, '0')
                    }
                }
                // Needs at least two bytes. The first is passed as an Int, and the second becomes
                // a flag that is true for any nonzero value.
                INFO_TAG_BATTERY_STAT -> {
                    if (element.size > 1) {
                        batteryState = ReaderBatteryState.create(element[1] != 0.toByte(), element[0].toInt())
                    }
                }
                // The second byte is tested against the SUPPORTS_ masks, and the other three
                // capability flags are fixed. A third byte, when present, becomes
                // supportedCurrencies.
                INFO_TAG_HW_CAPABILITIES -> {
                    if (element.size > 1) {
                        cardDataOutputCapabilties =
                            ReaderCapabilities(
                                (element[1].toInt() and SUPPORTS_MAGSTRIPE) == SUPPORTS_MAGSTRIPE,
                                (element[1].toInt() and SUPPORTS_CONTACTLESS) == SUPPORTS_CONTACTLESS,
                                true,
                                false,
                                false,
                            )
                    }
                    if (element.size >= 3) {
                        supportedCurrencies =
                            if (element.size >= 3) {
                                element[2]
                            } else {
                                0
                            }
                    }
                }
                INFO_TAG_HARDWARE_MODEL -> {
                    if (element.size > 1) {
                        hardwareModel = element.valueAsString(Charset.forName("ASCII"))
                    }
                }
                INFO_TAG_DUKPT_KSN -> {
                    // Stores the element's length, not its content, as bankNamesCount. An absent
                    // element leaves 0.
                    bankNamesCount = element.size
                }
                INFO_TAG_BT_ADDRESS -> {
                    // Twelve ASCII characters are uppercased and grouped in pairs, so
                    // "a1b2c3d4e5f6" becomes "A1:B2:C3:D4:E5:F6". Other lengths leave the address
                    // null.
                    if (element.size == 12) {
                        val value = element.valueAsString(Charset.forName("ASCII"))
                        btAddress = value.uppercase().chunked(2).joinToString(":")
                    }
                }
            }
        }
    val softwareVersion = swVersion
    val firmwareVersion = fwVersion
    // Built only when both the software and firmware versions were parsed. The Bluetooth version
    // may still be null.
    swInfo = if (softwareVersion != null && firmwareVersion != null) {
        ReaderSoftwareInfo(buildNumber, softwareVersion, firmwareVersion, btVersion)
    } else {
        null
    }
    return DatecsDeviceInfo(serialNr, cardDataOutputCapabilties, swInfo, batteryState, bankNamesCount, hardwareModel, supportedCurrencies.toInt(), btAddress)
}
