/*
 * Declares refund flow events: viewing the refund info and the refund, cancelling it, and four
 * kinds of error screen.
 */
package com.torlatro.sdk.feature.qrc.analytics

internal interface RefundAnalyticsReporter {

    fun reportViewedRefundInfo()
    fun reportViewedRefund()
    fun reportCancelledRefund()
    fun reportViewedSellerDataError()
    fun reportViewedBackendError()
    fun reportViewedClientError()
    fun reportViewedNetworkError()

    companion object
}
