package com.torlatro.sdk.feature.cardreader.readers.update

import android.content.Context
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Reader

/**
 * report receives the previous and the current CardReaderState on each call. invoke builds
 * ReaderUpdateAnalyticsReporterImpl from analytics, context and reader.
 */
internal interface ReaderUpdateAnalyticsReporter {
    fun report(old: CardReaderState, current: CardReaderState)

    companion object {
        operator fun invoke(analytics: Analytics, context: Context, reader: Reader): ReaderUpdateAnalyticsReporter =
            ReaderUpdateAnalyticsReporterImpl(analytics, context, reader)
    }
}
