/*
 * Sub-states of ReaderState.Updating for a reader update: started, rebooting, or failed with an
 * UpdateReaderError.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.update

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState

interface UpdateReaderStates : ReaderState.Updating {
    interface Started : UpdateReaderStates

    interface Rebooting : UpdateReaderStates

    interface Failed : UpdateReaderStates {
        val error: UpdateReaderError
    }
}
