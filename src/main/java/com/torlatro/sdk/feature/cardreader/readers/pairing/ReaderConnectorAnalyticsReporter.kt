/*
 * Declares a reporter that takes the old and new ReaderSettings states. Its companion invoke
 * builds the implementation from the id as a string and the given analytics.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import java.util.UUID

internal interface ReaderConnectorAnalyticsReporter {
    fun report(old: ReaderSettings.State, new: ReaderSettings.State)

    companion object {
        operator fun invoke(id: UUID, analytics: Analytics): ReaderConnectorAnalyticsReporter {
            val capabilities = ReaderCapabilities(true, true, true, false, false)
            // Every call through this reporter derives a model identifier with the same fixed
            // capabilities value built above.
            return ReaderConnectorAnalyticsReporterImpl(id.toString(), { model ->
                model.identifier(capabilities)
            }, analytics)
        }
    }
}
