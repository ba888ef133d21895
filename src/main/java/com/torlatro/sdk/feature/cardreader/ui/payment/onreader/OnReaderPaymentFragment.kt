/*
 * Helpers for on-reader payment screens that fill a subclass's status, gratuity, installment and
 * low-battery views from reader and transaction info. The subclass passes in its own views, and
 * each helper either sets content and shows the view or hides it with GONE, based only on the
 * values passed in. The guideline helper reads the enter transition to recover the start percent
 * of a guideline animation, so a layout can begin where that animation begins.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.transition.TransitionSet

import com.torlatro.sdk.feature.tipping.ui.utils.isHighContrast
import com.torlatro.sdk.feature.cardreader.payment.BatteryStatus
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.util.ChangeGuideLinePercentTransition
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrency

/**
 * Holds no state of its own. It only adds view-binding helpers on top of PaymentFragment.
 */
abstract class OnReaderPaymentFragment : PaymentFragment() {
    /**
     * This is an extension declared inside the class, so it can only be called from within
     * OnReaderPaymentFragment. It returns the startPercent of the first
     * ChangeGuideLinePercentTransition in the receiver's enter transition. It returns default when
     * that transition is not a TransitionSet (null included), when the set is empty, or when no
     * child matches.
     */
    fun PaymentFragment.getGuideLineStartPercentOrDefault(default: Float): Float {
        val set = enterTransition as? TransitionSet ?: return default
        val count = set.transitionCount
        var index = 0
        // The do-while runs its body once before testing the condition, so this guard is what
        // keeps getTransitionAt(0) from being called on an empty set.
        if (count > 0) {
            do {
                val transition = set.getTransitionAt(index)
                if (transition != null && transition is ChangeGuideLinePercentTransition)
                    return transition.startPercent

                index++
            } while (index < count)
        }
        return default
    }

    /**
     * A PresentChip or ScaChallenge status always asks for an insert, whatever the reader
     * supports. Otherwise the prompt follows the reader's capabilities. For example, contactless
     * plus magstripe gives tap/insert/swipe, and magstripe only gives swipe/insert. Contactless
     * without magstripe, or neither, falls back to the insert text.
     */
    fun setCardRequestMessage(statusTextView: TextView, readerInfo: SelectedReaderInfo, transactionInfo: TransactionInfo) {
        val hasContactless = readerInfo.capabilities.hasContactless
        val hasMagstripe = readerInfo.capabilities.hasMagstripe
        val textId = when {
            transactionInfo.cardEntryStatus == CardEntryStatus.PresentChip -> R.string.payment_reader_display_insert_card
            transactionInfo.cardEntryStatus == CardEntryStatus.ScaChallenge -> R.string.payment_reader_display_insert_card
            hasContactless && hasMagstripe -> R.string.payment_tap_or_insert_or_swipe_card
            !hasContactless && hasMagstripe -> R.string.payment_swipe_or_insert_card_text
            else -> R.string.payment_reader_display_insert_card
        }
        statusTextView.setText(textId)
    }

    fun setGratuity(
        gratuitySubtotalView: TextView,
        gratuityTipView: TextView,
        info: TransactionInfo
    ) {
        val gratuity = info.gratuity

        // The rows appear only for a GratuityInfo.Value with a positive amount. A zero amount or
        // any other gratuity variant hides both rows. The code treats info.amount as the total
        // including the tip, so amount 1200 with tip 200 shows a subtotal of 1000 and a gratuity
        // of 200.
        if (gratuity is GratuityInfo.Value && gratuity.amount > 0) {
            val subtotal = info.amount - gratuity.amount
            val tip = gratuity.amount

            // Each line is the localized label, a single space, then the amount formatted in the
            // transaction currency.
            val subtotalText = SpannableStringBuilder()
                .append(getString(R.string.subtotal))
                .append(" ")
                .append(formatCurrency(info.currency, subtotal).toString())

            val tipText = SpannableStringBuilder()
                .append(getString(R.string.gratuity))
                .append(" ")
                .append(formatCurrency(info.currency, tip).toString())

            gratuitySubtotalView.text = subtotalText
            gratuitySubtotalView.visibility = View.VISIBLE

            gratuityTipView.text = tipText
            gratuityTipView.visibility = View.VISIBLE

        } else {
            gratuitySubtotalView.visibility = View.GONE
            gratuityTipView.visibility = View.GONE
        }
    }

    /**
     * The caller supplies the formatter. The row is shown only when the formatter returns non-null
     * and high-contrast accessibility mode is off; otherwise it is hidden.
     */
    fun setInstallments(
        installmentsOptionView: TextView,
        info: TransactionInfo,
        formatInstallments: (TransactionInfo) -> String?
    ) {
        val formatMonthlyInstallments = formatInstallments(info)
        val isHighContrastEnabled = info.accessibilityMode.isHighContrast()

        if (formatMonthlyInstallments != null && !isHighContrastEnabled) {
            installmentsOptionView.text = formatMonthlyInstallments
            installmentsOptionView.visibility = View.VISIBLE
        } else {
            installmentsOptionView.visibility = View.GONE
        }
    }

    /**
     * The fade-in runs only when the icon goes from not visible to visible, so repeated calls
     * while the battery stays low do not restart it. Any other battery status hides the icon at
     * once, with no animation.
     */
    fun setLowBatteryIcon(lowBatteryIcon: ImageView, info: SelectedReaderInfo) {
        if (info.batteryStatus == BatteryStatus.LowLevel) {

            if (lowBatteryIcon.visibility != View.VISIBLE) {

                // Alpha is zeroed before the icon is made visible so it does not appear fully
                // opaque for a frame before the fade begins.
                lowBatteryIcon.alpha = 0F
                lowBatteryIcon.visibility = View.VISIBLE
                val fadeInAnimator =
                    ObjectAnimator
                        .ofFloat(lowBatteryIcon, "alpha", 0F, 1F)
                        .apply {
                            duration = lowBatteryIcon
                                .resources
                                .getInteger(R.integer.payment_enter_animation_duration).toLong()

                            addListener(object : AnimatorListenerAdapter() {

                                // onAnimationEnd also fires after a cancel, so the icon is left
                                // fully opaque even if the fade is cut short.
                                override fun onAnimationEnd(animation: Animator?) {
                                    lowBatteryIcon.alpha = 1F
                                }
                            })
                        }
                fadeInAnimator.start()
            }
        } else {
            lowBatteryIcon.visibility = View.GONE
        }
    }
}
