/*
 * Builds the card reader feature's view of the terminal pinpad. create() looks up the pinpad
 * system service and wraps it when present. The impl then routes hardware info, per-mode
 * accessibility configurations and the accessibility delegate through that optional wrapper.
 * Without a pinpad, info reports other hardware, every mode gets an empty configuration list,
 * speech and mode changes do nothing, and numbers format as plain decimal strings. inject() must
 * follow once the transactions manager exists.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import android.content.Context
import com.android.pinpad.PinpadManager
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.AccessibilityServicesProxyImpl
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityDelegate
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManagerImpl
import com.torlatro.sdk.feature.cardreader.payment.accessibility.TransactionAccessibilityFactory
import com.torlatro.sdk.feature.cardreader.payment.accessibility.TransactionAccessibilityFactoryImpl
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.NoAccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.meta.Platform

/**
 * What the card reader feature needs from the terminal with the built-in pinpad: whether the app runs
 * on it, the accessibility the pinpad gives payments (speech, high contrast), and the accessibility
 * mode a transaction starts in. Off that terminal there is no pinpad, and accessibility does nothing.
 */
internal interface DatecsReaderTouchV1Manager {
    val info: DatecsReaderTouchV1Info
    val transactionAccessibilityFactory: TransactionAccessibilityFactory
    val accessibilityManager: PaymentsAccessibilityManager

    /**
     * Hands over the managers that are built after this one.
     */
    fun inject(readersManager: ReadersManager, transactionsManager: TransactionsManager)

    companion object {
        fun create(context: Context, analytics: Analytics, loop: EventsLoop): DatecsReaderTouchV1Manager {
            // The safe cast yields null on devices whose system service is missing or of another
            // type.
            val pinpadManager = context.getSystemService(DatecsReaderTouchV1Info.PINPAD_SERVICE) as? PinpadManager
            val pinpad = pinpadManager?.let {
                PinpadManagerWrapperImpl(it, context, PinpadTouchAreasReader.create(context), Platform.clock)
            }
            // A null pinpad is passed on as is; the impl treats it as "not this terminal".
            return DatecsReaderTouchV1ManagerImpl(context, pinpad, loop)
        }
    }
}

internal class DatecsReaderTouchV1ManagerImpl(
    context: Context,
    private val pinpad: PinpadManagerWrapper?,
    loop: EventsLoop
) : DatecsReaderTouchV1Manager {

    /**
     * Derived from whether the wrapper exists, with no second service lookup.
     */
    override val info: DatecsReaderTouchV1Info = DatecsReaderTouchV1InfoImpl(pinpad != null)

    /**
     * Gives the configurations offered for each accessibility mode, or none when there is no
     * pinpad.
     */
    override val transactionAccessibilityFactory: TransactionAccessibilityFactory =
        TransactionAccessibilityFactoryImpl(AccessibilityServicesProxyImpl(context)) { mode ->
            pinpad?.availableConfigurationsForAccessibilityMode(mode) ?: emptyList()
        }

    private val delegate = object : PaymentsAccessibilityDelegate {
        override fun setAccessibilityMode(mode: AccessibilityModeType?, config: AccessibilityModeConfig?) {
            // A missing config is replaced by NoAccessibilityModeConfig before it reaches the
            // pinpad.
            pinpad?.setAccessibilityMode(mode, config ?: NoAccessibilityModeConfig)
        }

        override fun say(id: Long, text: CharSequence) {
            pinpad?.say(id, text)
        }

        // Without a pinpad, 1234 becomes "1234".
        override fun formatNumber(number: Long): String = pinpad?.formatNumber(number) ?: number.toString()
    }

    /**
     * Built on the delegate above, so its mode, speech and number formatting requests reach the
     * pinpad when one exists.
     */
    override val accessibilityManager: PaymentsAccessibilityManager =
        PaymentsAccessibilityManagerImpl(context, delegate, loop)

    override fun inject(readersManager: ReadersManager, transactionsManager: TransactionsManager) {
        // Only the transactions manager is handed on, to the accessibility manager.
        accessibilityManager.inject(transactionsManager)
    }
}
