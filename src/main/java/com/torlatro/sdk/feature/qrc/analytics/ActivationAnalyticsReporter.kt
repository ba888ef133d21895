/*
 * Declares the activation flow's analytics events, from screen open and close through clicks,
 * toggling and carousel scrolling to completion and failures.
 */
package com.torlatro.sdk.feature.qrc.analytics

import com.torlatro.sdk.feature.qrc.activation.QrcActivationFailureReason

internal interface ActivationAnalyticsReporter {

    fun reportScreenOpen()
    fun reportScreenClosed()
    fun reportFeatureFlagMissing()
    fun reportToggled(enabled: Boolean)

    fun reportClickedActivate()
    fun reportClickedPrivacyTerms()
    fun reportClickedGeneralTerms()
    fun reportActivationCompleted()
    fun reportClickedPaymentsTerms()
    fun reportActivationError(reason: QrcActivationFailureReason)
    fun reportClickedReadMore()
    fun reportStartPagerScroll()
    fun reportShowPagerLastPage()
    fun reportReportBottomSheetExpanded()

    /**
     * The empty companion lets the create factory extension be called as
     * ActivationAnalyticsReporter.create.
     */
    companion object
}
