/*
 * Holds the internal array of three reader models marked for pairing.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

internal val PAIRING_SUPPORTED_MODELS = arrayOf(
    ReaderModel.DatecsV3,
    ReaderModel.DatecsV2,
    ReaderModel.DatecsV1
)
