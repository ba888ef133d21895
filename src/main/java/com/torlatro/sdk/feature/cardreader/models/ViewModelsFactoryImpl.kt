/*
 * Builds a new view model on each request, chosen by exact class match, taking the transactions
 * manager or pairing manager from the card reader feature; only ReadersSettingsViewModel gets the
 * events loop.
 */
package com.torlatro.sdk.feature.cardreader.models

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature

internal class ViewModelsFactoryImpl(
    private val cardReaderFeature: CardReaderFeature,
    private val eventsLoop: EventsLoop
) : ViewModelsFactory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel<*, *>> create(modelClass: Class<T>): T {
        // Class objects are compared by equality, so an implementation class such as
        // PaymentViewModelImpl::class.java falls to else and throws.
        return when (modelClass) {
            PaymentViewModel::class.java -> PaymentViewModel.create(cardReaderFeature.transactionsManager)
            ReadersSettingsViewModel::class.java -> ReadersSettingsViewModel(
                cardReaderFeature.pairingManager,
                eventsLoop
            )
            else -> throw IllegalArgumentException("Unknown view ViewModel class ${modelClass.simpleName}")
        } as T
    }
}
