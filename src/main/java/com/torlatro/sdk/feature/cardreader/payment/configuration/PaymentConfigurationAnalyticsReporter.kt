/*
 * Declares how a reader's old and new payment configuration are handed over to be reported to
 * analytics.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

interface PaymentConfigurationAnalyticsReporter {

    fun report(
        readerModel: ReaderModel,
        old: PaymentConfigurationManager.State.HasConfiguration,
        configuration: PaymentConfigurationManager.State.HasConfiguration,
    )

    /**
     * The companion is itself a function, so PaymentConfigurationAnalyticsReporter(analytics)
     * reads like a constructor call and returns a PaymentConfigurationAnalyticsReporterImpl.
     */
    companion object: ((Analytics) -> PaymentConfigurationAnalyticsReporter) {
        override fun invoke(analytics: Analytics): PaymentConfigurationAnalyticsReporter =
            PaymentConfigurationAnalyticsReporterImpl(analytics)
    }
}
