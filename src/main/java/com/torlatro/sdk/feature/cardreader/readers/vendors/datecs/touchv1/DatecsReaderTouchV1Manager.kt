package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import android.content.Context
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityDelegate
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManagerImpl
import com.torlatro.sdk.feature.cardreader.payment.accessibility.TransactionAccessibilityFactory
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager

/**
 * The card reader built into a payment terminal (TouchV1): whether the device is one, and the
 * accessibility the terminal offers. A phone has none, so its payments request no accessibility
 * mode and the accessibility delegate does nothing.
 */
internal class DatecsReaderTouchV1Manager(
    val info: DatecsReaderTouchV1Info,
    val accessibilityManager: PaymentsAccessibilityManager,
    val transactionAccessibilityFactory: TransactionAccessibilityFactory,
) {
    private val logger = Log.get("DatecsReaderTouchV1Manager")

    /**
     * Hands the built readers and payments to the terminal side once they exist.
     */
    fun inject(readersManager: ReadersManager, transactionsManager: TransactionsManager) {
        accessibilityManager.inject(transactionsManager)
        if (info.isDatecsReaderTouchHardware) logger.w("The terminal's built-in reader is not supported in this build")
    }

    companion object {
        fun create(context: Context, analytics: Analytics, loop: EventsLoop): DatecsReaderTouchV1Manager {
            val delegate = object : PaymentsAccessibilityDelegate {
                override fun setAccessibilityMode(mode: AccessibilityModeType?, config: AccessibilityModeConfig?) = Unit
                override fun say(id: Long, text: CharSequence) = Unit
                override fun formatNumber(number: Long): String = number.toString()
            }
            return DatecsReaderTouchV1Manager(
                DatecsReaderTouchV1Info.create(context),
                PaymentsAccessibilityManagerImpl(context, delegate, loop),
                object : TransactionAccessibilityFactory {
                    override fun initialAccessibilityConfig(): AccessibilityMode = AccessibilityMode.NotRequested
                },
            )
        }
    }
}
