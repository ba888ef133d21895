/*
 * Shows a single reader message (icon, title, optional description and cancel button) during an
 * on-reader payment and rewrites it as payment states reach the overridden callbacks. The enter
 * transition is held back in onCreate and resumed only once a card state has filled in the view. A
 * wrong-PIN state changes the text but does not resume the transition. The views are bound before
 * the superclass's onViewCreated runs, so the lateinit fields are already set when it does.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Guideline
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.tipping.ui.utils.obtainResourceId
import java.util.concurrent.TimeUnit

class OnReaderMessageFragment : OnReaderPaymentFragment() {

    private lateinit var messageIcon: ImageView
    private lateinit var messageTitle: TextView
    private lateinit var messageDescription: TextView
    private lateinit var cancelButton: View

    /**
     * The companion is itself a no-argument function returning a PaymentFragment, so the companion
     * can be passed wherever a fragment factory is expected.
     */
    companion object Factory : () -> PaymentFragment {
        override fun invoke(): PaymentFragment = OnReaderMessageFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.payment_fragment_onreader_message, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the enter transition waiting until a card state has filled in the message, or for
        // one second at most if none arrives.
        postponeEnterTransition(1L, TimeUnit.SECONDS)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        messageIcon = view.findViewById(R.id.payment_reader_message_icon)
        messageTitle = view.findViewById(R.id.payment_reader_message_title)
        messageDescription = view.findViewById(R.id.payment_reader_message_description)
        cancelButton = view.findViewById(R.id.button_cancel)

        // -1 marks that no percentage was supplied; only another value moves the bottom guideline,
        // otherwise the layout's own position stays.
        val guideLineStartPercent = getGuideLineStartPercentOrDefault(-1f)
        if (guideLineStartPercent != -1f) {
            view.findViewById<Guideline>(R.id.guide_line_outer_area_bottom).setGuidelinePercent(guideLineStartPercent)
        }

        // Cancel defers to the activity's back handling and does nothing while the fragment is
        // detached and activity is null.
        cancelButton.setOnClickListener { activity?.onBackPressed() }

        super.onViewCreated(view, savedInstanceState)
    }

    override fun onWrongPinEntered(state: PaymentViewModel.State.WrongPinEntered) {
        // The failed icon is set only when the theme resolves the attribute; a null lookup leaves
        // the previous icon in place.
        requireContext().theme.obtainResourceId(R.attr.contrast_drawable_failed)?.let { id ->
            messageIcon.setImageResource(id)
        }
        messageTitle.setText(R.string.payment_touch_wrong_pin)
        // The description appears only on the last allowed attempt and is hidden otherwise, so
        // text from an earlier state does not linger.
        if (state.lastAttempt) {
            messageDescription.setText(R.string.payment_touch_wrong_pin_last_attempt)
            messageDescription.visibility = View.VISIBLE
        } else {
            messageDescription.visibility = View.GONE
        }
        cancelButton.visibility = View.GONE
    }

    override fun onCardPresented(state: PaymentViewModel.State.CardPresented) {
        setUpView(state.info.cardEntryStatus)
        cancelButton.visibility = View.GONE
        startPostponedEnterTransition()
    }

    override fun onPresentCard(state: PaymentViewModel.State.PresentCard) {
        setUpView(state.info.cardEntryStatus)
        // Cancel is offered only when the reader asks for another card, giving the user a way out;
        // any other status hides it.
        cancelButton.visibility = if (state.info.cardEntryStatus == CardEntryStatus.TryAnotherCard) View.VISIBLE else View.GONE
        startPostponedEnterTransition()
    }

    /**
     * Only TryAnotherCard changes the message; any other status leaves the current icon, title and
     * description as they were.
     */
    private fun setUpView(status: CardEntryStatus) {
        if (status == CardEntryStatus.TryAnotherCard) {
            requireContext().theme.obtainResourceId(R.attr.contrast_drawable_warning)?.let { id ->
                messageIcon.setImageResource(id)
            }
            messageTitle.setText(R.string.payment_touch_insert_or_use_different_card)
            messageDescription.visibility = View.GONE
        }
    }
}
