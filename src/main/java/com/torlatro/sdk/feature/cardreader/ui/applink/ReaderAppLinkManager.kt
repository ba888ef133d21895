/*
 * Reads reader-pairing details from an app-link Uri's query parameters. Each extract function
 * reads one parameter and falls back to a default when it is missing or unrecognised.
 * toAppLinkReaderPairData combines them and returns null only when the device parameter is absent.
 */
package com.torlatro.sdk.feature.cardreader.ui.applink

import android.net.Uri
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairType

const val PARAMETER_KEY_DEVICE = "device"
const val PARAMETER_KEY_COLOR = "color"
const val PARAMETER_KEY_MODEL = "model"
const val PARAMETER_PAIR_TYPE = "pair-type"
const val READER_MODEL_V2 = "v2"
const val READER_MODEL_V3 = "v3"
const val PARAMETER_BT_ADDRESS = "bt-address"
const val PAIR_TYPE_USB = "usb"

/**
 * Returns null instead of clamping, e.g. 5 with 0..3 gives null.
 */
fun Int.coerceInOrNull(range: IntRange) =
    if (this in range) this else null

/**
 * Stricter than toAppLinkReaderPairData, which also accepts an empty or blank code.
 */
fun Uri.isActionValid(): Boolean {
    val readerCode = extractReaderCode()
    return !readerCode.isNullOrBlank()
}

fun Uri.toAppLinkReaderPairData(): AppLinkReaderPairData? {
    val code = extractReaderCode()
    return if (code != null) AppLinkReaderPairData(
        code,
        extractReaderColor(),
        extractReaderModel(),
        extractBluetoothAddress(),
        extractPairType()
    ) else null
}

fun Uri.extractBluetoothAddress() =
    getQueryParameter(PARAMETER_BT_ADDRESS)

/**
 * Only the exact value "usb" selects USB; any other value, or no parameter, gives QRC.
 */
fun Uri.extractPairType() =
    when (getQueryParameter(PARAMETER_PAIR_TYPE)) {
        PAIR_TYPE_USB -> DirectPairType.USB
        else -> DirectPairType.QRC
    }

/**
 * Keeps the last three characters, e.g. "AB1234" gives "234"; shorter values stay whole.
 */
fun Uri.extractReaderCode() =
    getQueryParameter(PARAMETER_KEY_DEVICE)
        ?.takeLast(3)

/**
 * Non-numeric or out-of-range values fall back to 0, e.g. "7" gives 0.
 */
fun Uri.extractReaderColor() =
    getQueryParameter(PARAMETER_KEY_COLOR)
        ?.toIntOrNull()
        ?.coerceInOrNull(0..3)
        ?: 0

/**
 * A missing or unknown model defaults to DatecsV3.
 */
fun Uri.extractReaderModel() =
    when (getQueryParameter(PARAMETER_KEY_MODEL)) {
        READER_MODEL_V2 -> ReaderModel.DatecsV2
        READER_MODEL_V3 -> ReaderModel.DatecsV3
        else -> ReaderModel.DatecsV3
    }
