/*
 * Turns each transaction milestone into one analytics event dispatched through Analytics. Every
 * public method only names an action and, for a few, one extra property. Each then goes through
 * report, which builds the JSON properties and wraps them in a Gdp.Event with the fixed "APM"
 * first argument and the subdomain and page from the configuration.
 */
package com.torlatro.sdk.feature.qrc.analytics

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason
import com.torlatro.sdk.meta.AppInfo
import org.json.JSONObject

/**
 * Same event shape as the other reporters; the id goes under paymentSessionId, and a failure or
 * payment type, where there is one, under its own key.
 */
internal class TransactionAnalyticsReporterImpl(
    private val id: String,
    private val configuration: TransactionAnalyticsConfiguration,
    private val appInfo: AppInfo,
    private val analytics: Analytics,
) : TransactionAnalyticsReporter {

    /**
     * putOpt skips a null name or value. So a call with a key but a null value, such as
     * reportWebSocketError(null), sends the event without that property.
     */
    private fun report(action: String, key: String? = null, value: String? = null) {
        val properties = JSONObject()
        properties.putOpt("paymentSessionId", id)
        // This property is also left out when the SDK version is null.
        properties.putOpt("sdkVersionV2", appInfo.sdkVersion)
        if (key != null) properties.putOpt(key, value)
        analytics.dispatch(Gdp.Event("APM", configuration.subdomain, configuration.page, action, properties))
    }

    override fun reportInitTransaction() = report("InitiatedPayment")
    /**
     * The reason goes out as its toDescription text, not as its toString.
     */
    override fun reportInitTransactionFailed(reason: QrcTransactionFailureReason) =
        report("FailedToInitiatePayment", "reason", reason.toDescription())
    override fun reportQrCodeGenerated() = report("GeneratedQrCode")
    override fun reportQrCodeGenerationFailed() = report("FailedToGenerateQrCode")
    override fun reportQrCodeScanned() = report("ScannedQrCode")
    override fun reportPaymentConfirmed() = report("ConfirmedPayment")
    override fun reportWebSocketCompleted() = report("CompletedWebSocket")
    override fun reportWebSocketTimeout() = report("TimedOutWebSocket")
    override fun reportWebSocketError(message: String?) = report("FailedWebSocket", "error", message)
    override fun reportCancelledByBuyer() = report("CancelledByBuyer")
    override fun reportCancelledByMerchant() = report("CancelledByMerchant")
    override fun reportNoLocationAvailable() = report("ViewedNoLocationAvailable")
    override fun reportBelowMinimum() = report("ViewedBelowMinimum")
    override fun reportAboveMaximum() = report("ViewedAboveMaximum")
    override fun reportFetchPaymentInfoSucceed(type: String?) = report("FetchedPaymentInfo", "paymentType", type)
    override fun reportFetchPaymentInfoFailed(reason: QrcTransactionFailureReason) =
        report("FailedToFetchPaymentInfo", "reason", reason.toDescription())
    override fun reportInfoScreenOpen() = report("OpenedInfoScreen")
    override fun reportInfoScreenClosed() = report("ClosedInfoScreen")
}
