/*
 * Gives internal code translations and the analytics reporter through the shared delegate. Access
 * throws CardReaderFeatureNotInitializedException while no feature has been set.
 */
package com.torlatro.sdk.feature.cardreader.ui

import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter

internal interface InternalDependencyHolder {
    val translations: Translations
    val analyticsReporter: InternalAnalyticsReporter

    companion object {
        val instance: InternalDependencyHolder
            get() = delegate ?: throw CardReaderFeatureNotInitializedException()
    }
}
