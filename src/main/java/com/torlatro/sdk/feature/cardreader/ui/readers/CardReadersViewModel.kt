/*
 * Wraps a ReadersSettingsViewModel, built on the configured pairing manager, in an Android
 * ViewModel, so the pairing state outlives configuration changes. Intents are passed straight
 * through. The inner model is started only once and is stopped when this ViewModel is cleared.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import androidx.lifecycle.ViewModel
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairData
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature

internal class CardReadersViewModel :
    ViewModel(),
    com.torlatro.sdk.feature.cardreader.models.ViewModel<ReadersSettingsViewModel.State, ViewIntent> {

    /**
     * Set by the first onStart, so later calls never send Start again.
     */
    private var started = false

    private val viewModel = ReadersSettingsViewModel(CardReaderFeature.Configuration.pairingManager)

    override val state: State<ReadersSettingsViewModel.State> = viewModel.state

    override fun onCleared() {
        super.onCleared()
        viewModel.intent(ViewIntent.Stop)
    }

    /**
     * A repeated call with pair data switches to direct pairing. A repeated call with null does
     * nothing.
     */
    internal fun onStart(directPair: DirectPairData? = null) {
        if (started) {
            directPair?.let {
                viewModel.intent(ViewIntent.SwitchToDirectPair(it))
            }
            return
        }
        started = true
        viewModel.intent(ViewIntent.Start(directPair))
    }

    override fun intent(intent: ViewIntent) {
        viewModel.intent(intent)
    }
}
