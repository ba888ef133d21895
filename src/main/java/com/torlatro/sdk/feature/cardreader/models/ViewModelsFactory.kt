/*
 * Builds view models by class; the companion's create joins the default implementation to the
 * given feature and the main EventsLoop.
 */
package com.torlatro.sdk.feature.cardreader.models

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature

internal interface ViewModelsFactory {
    fun <T : ViewModel<*, *>> create(modelClass: Class<T>): T

    companion object {
        fun create(cardReaderFeature: CardReaderFeature): ViewModelsFactory {
            return ViewModelsFactoryImpl(cardReaderFeature, EventsLoop.main)
        }
    }
}
