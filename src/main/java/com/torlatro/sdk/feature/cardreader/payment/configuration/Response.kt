/*
 * Maps the reader keys of the payment configuration payload to ReaderModel values and returns null
 * for any other string.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

internal fun String.toReaderModel(): ReaderModel? = when (this) {
    "DATECS_DEVICE_1" -> ReaderModel.DatecsV1
    "DATECS_DEVICE_2" -> ReaderModel.DatecsV2
    "DATECS_DEVICE_3" -> ReaderModel.DatecsV3
    "DATECS_DEVICE_TOUCH_1" -> ReaderModel.DatecsTouchV1
    else -> null
}
