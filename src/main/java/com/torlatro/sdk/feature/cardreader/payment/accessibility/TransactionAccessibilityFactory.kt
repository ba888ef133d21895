package com.torlatro.sdk.feature.cardreader.payment.accessibility

import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode

/**
 * Gives the accessibility mode a new transaction starts in.
 */
interface TransactionAccessibilityFactory {
    fun initialAccessibilityConfig(): AccessibilityMode
}
