/*
 * Groups a reader model with the devices detected for it.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

class AvailableModel(
    val readerModel: ReaderModel,
    val detected: List<Device>
)
