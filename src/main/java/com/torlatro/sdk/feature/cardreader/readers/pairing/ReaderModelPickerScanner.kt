/*
 * Declares a per-model scanner that the picker starts and stops. Its observable state reports,
 * through Scanning only, the model and the devices that the picker merges into its selection.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

internal interface ReaderModelPickerScanner {
    val readerModel: ReaderModel
    val state: com.torlatro.sdk.commons.state.State<State>

    fun start()
    fun stop()

    sealed class State {
        object Initial : State()
        class Scanning(
            val model: ReaderModel,
            val detected: List<Device>,
            val readerScanner: ReaderScanner
        ) : State()
    }
}
