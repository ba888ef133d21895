/*
 * Renders a card reader's update progress, failure and reboot screens from the
 * `PaymentViewModel.State` values that the activity-scoped view model publishes. `onViewCreated`
 * binds the views and reads whether the current action offers alternative payments before it
 * starts observing `transactionState`. The observer sends each state to one of four renderers, and
 * each of them rewrites the reader image, progress bar, status text and alternate payment
 * visibility. The first `ReaderUpdating` goes to `onStartUpdate`, which also moves accessibility
 * focus, and later ones go to `onInProgress`. `setTint` records the applied colour in a view tag
 * so repeated calls skip re-tinting.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.commons.accessibility.getAccessibilityManager
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentViewModel
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.ui.getAction
import java.util.concurrent.TimeUnit

internal class UpdatingReaderFragment : PaymentFragment() {

    /**
     * `activityViewModels` gives this fragment the same instance as the hosting activity and its
     * other fragments.
     */
    private val viewModel: CardPaymentViewModel by activityViewModels()

    private lateinit var readerImage: ImageView
    private lateinit var progressBar: ProgressBar
    private lateinit var progressText: TextView
    private lateinit var titleText: TextView
    private lateinit var statusText: TextView
    private lateinit var alternatePaymentsButton: View
    private lateinit var alternatePaymentsLabel: View

    /**
     * This flag is cleared on the first `ReaderUpdating` and is never set again. Any later
     * updating state, even one after a failure or reboot, therefore goes to `onInProgress`.
     */
    private var isUpdateProgressStarted = true
    /**
     * This is assigned in `onViewCreated` before observation begins, so every renderer reads the
     * final value.
     */
    private var hasAlternatePaymentMethods = false
    /**
     * Holds the last multiple of 5 that caused a full refresh and announcement. Other states do
     * not reset it.
     */
    private var lastPercentage = 0

    /**
     * Any state other than these three leaves the screen as it was.
     */
    private val stateObserver = Observer<PaymentViewModel.State> { state ->
        when (state) {
            is PaymentViewModel.State.ReaderUpdating -> {
                if (isUpdateProgressStarted) {
                    isUpdateProgressStarted = false
                    onStartUpdate(state)
                } else {
                    onInProgress(state)
                }
            }
            is PaymentViewModel.State.UpdateFailed -> onFailed(state)
            is PaymentViewModel.State.ReaderRebooting -> onRebooting(state)
            else -> Unit
        }
    }

    /**
     * Shows an indeterminate bar tinted with the background colour and hides the percentage. The
     * status text is a network-failure message in the error colour.
     */
    private fun onFailed(state: PaymentViewModel.State.UpdateFailed) {
        val resources = state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color)
        readerImage.setImageResource(resources.image)

        with(progressBar) {
            isIndeterminate = true
            progress = 0
            setTint(this, R.color.backgroundGroupedSecondary)
        }
        progressText.visibility = View.INVISIBLE

        statusText.setText(R.string.reader_update_fail_subtitle_network)
        statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.textError))

        val visibility = if (hasAlternatePaymentMethods) View.VISIBLE else View.GONE
        alternatePaymentsButton.visibility = visibility
        alternatePaymentsLabel.visibility = visibility
    }

    /**
     * The bar value and percentage text change on every call, but the full refresh runs only when
     * the value has moved to a new nonzero multiple of 5. For example, 3 updates the text only,
     * the first 5 refreshes and announces "5", a repeated 5 does neither, and 0 never refreshes.
     */
    private fun onInProgress(state: PaymentViewModel.State.ReaderUpdating) {
        progressBar.progress = state.progress
        progressText.text = getString(R.string.percentage, state.progress)

        // Refresh the screen and announce the progress at every new multiple of 5 percent
        if (state.progress % 5 == 0 && state.progress != lastPercentage && state.progress != 0) {
            lastPercentage = state.progress
            val resources = state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color)
            readerImage.setImageResource(resources.image)
            progressBar.isIndeterminate = false
            setTint(progressBar, R.color.progressIndicator)
            progressText.visibility = View.VISIBLE

            statusText.setText(R.string.reader_update_payment_description)
            statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.textSecondary))

            val visibility = if (hasAlternatePaymentMethods) View.VISIBLE else View.GONE
            alternatePaymentsButton.visibility = visibility
            alternatePaymentsLabel.visibility = visibility
            // Screen reader users hear the percentage only at these 5-step points, not on every
            // update.
            announceText(getAccessibilityManager(requireContext()), getString(R.string.percentage, state.progress))
        }
    }

    /**
     * Switches the bar back to indeterminate with zero progress and hides the percentage while the
     * reader restarts. The bar keeps the normal progress colour.
     */
    private fun onRebooting(state: PaymentViewModel.State.ReaderRebooting) {
        val resources = state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color)
        readerImage.setImageResource(resources.image)

        progressBar.isIndeterminate = true
        progressBar.progress = 0
        setTint(progressBar, R.color.progressIndicator)
        progressText.visibility = View.INVISIBLE

        statusText.setText(R.string.reader_update_reader_restarting)
        statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.textSecondary))

        val visibility = if (hasAlternatePaymentMethods) View.VISIBLE else View.GONE
        alternatePaymentsButton.visibility = visibility
        alternatePaymentsLabel.visibility = visibility
    }

    /**
     * Draws the determinate progress view right away for the first update state, with no 5-percent
     * check. This way the first value shows even when it is not a multiple of 5.
     */
    private fun onStartUpdate(state: PaymentViewModel.State.ReaderUpdating) {
        progressBar.progress = state.progress
        progressText.text = getString(R.string.percentage, state.progress)

        val resources = state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color)
        readerImage.setImageResource(resources.image)

        progressBar.isIndeterminate = false
        setTint(progressBar, R.color.progressIndicator)
        progressText.visibility = View.VISIBLE

        statusText.setText(R.string.reader_update_payment_description)
        statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.textSecondary))

        val visibility = if (hasAlternatePaymentMethods) View.VISIBLE else View.GONE
        alternatePaymentsButton.visibility = visibility
        alternatePaymentsLabel.visibility = visibility

        // Move accessibility focus to the title and announce it
        titleText.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
        titleText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
    }

    /**
     * The colour resource id is kept in a tag under `R.id.progress_bar_tint_color`, and both
     * drawables are re-tinted only when the requested id differs. For example, `onInProgress` asks
     * for `progressIndicator` at every 5-percent step, but only the first request after a
     * different colour does any work.
     */
    private fun setTint(progressBar: ProgressBar, colorRes: Int) {
        val key = R.id.progress_bar_tint_color
        val newTint = colorRes
        // `as? Int` yields null when no tag is set, so the first call always tints.
        if (progressBar.getTag(key) as? Int != newTint) {
            val color = ContextCompat.getColor(progressBar.context, colorRes)
            val progressDrawable = DrawableCompat.wrap(progressBar.progressDrawable)
            val indeterminateDrawable = DrawableCompat.wrap(progressBar.indeterminateDrawable)

            DrawableCompat.setTint(progressDrawable, color)
            DrawableCompat.setTint(indeterminateDrawable, color)
            progressBar.setTag(key, colorRes)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Holds the enter transition for up to one second. The end of `onViewCreated` releases it
        // once the views are bound and observation has started.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.payment_fragment_updating_reader, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        readerImage = view.findViewById(R.id.payment_updating_reader_image)
        progressBar = view.findViewById(R.id.payment_updating_progress)
        progressText = view.findViewById(R.id.payment_updating_progress_value)
        titleText = view.findViewById(R.id.payment_updating_title)
        statusText = view.findViewById(R.id.payment_updating_status_text)
        alternatePaymentsLabel = view.findViewById(R.id.payment_updating_hint)
        // This button and the back button both send `Cancel`. Its visibility is set by the
        // renderers from `hasAlternatePaymentMethods`.
        alternatePaymentsButton = view.findViewById<View>(R.id.payment_updating_alternate_payments).apply {
            setOnClickListener { viewIntent(PaymentViewModel.ViewIntent.Cancel) }
        }

        view.findViewById<View>(R.id.back_button).setOnClickListener {
            viewIntent(PaymentViewModel.ViewIntent.Cancel)
        }

        val action = getAction(requireActivity())
        // This falls back to false when the action is not a `CardReaderAction.Payment`.
        hasAlternatePaymentMethods = (action as? CardReaderAction.Payment)?.hasAlternatives ?: false

        // Observing with `viewLifecycleOwner` stops updates when the view is destroyed. It is
        // registered only after every `lateinit` view above has been assigned, which the renderers
        // depend on.
        viewModel.transactionState.observe(viewLifecycleOwner, stateObserver)
        startPostponedEnterTransition()
    }

    /**
     * The companion implements `() -> UpdatingReaderFragment`, so the class name can be passed
     * wherever a factory function is expected. Each call returns a new fragment.
     */
    companion object Factory : () -> UpdatingReaderFragment {
        override fun invoke(): UpdatingReaderFragment = UpdatingReaderFragment()
    }
}
