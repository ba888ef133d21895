/*
 * Declares the link clicks reported from the payment info screen.
 */
package com.torlatro.sdk.feature.qrc.analytics

internal interface PaymentInfoAnalyticsReporter {

    fun reportClickedReadMore()
    fun reportClickedPrivacyTerms()
    fun reportClickedGeneralTerms()
    fun reportClickedPaymentsTerms()

    companion object
}
