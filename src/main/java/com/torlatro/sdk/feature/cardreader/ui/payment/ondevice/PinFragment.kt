/*
 * Shows the PIN entry step. onViewCreated binds the reader image, amount, digit and cancel views,
 * then hands over to the base class. Each onPinEntrance call rewrites all three displays from the
 * state, so a change in the digit count, amount or reader shows up on the next call. The cancel
 * button sends the payment view model's Cancel intent.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PREV_BACKGROUND_PRESENT_CARD
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrency

/**
 * Screen shown while the cardholder enters the PIN on the reader: the reader, the amount, one dot
 * per digit entered, and a cancel button.
 */
internal class PinFragment : PaymentFragment() {

    private lateinit var readerImage: ImageView
    private lateinit var amountView: TextView
    private lateinit var digitsView: TextView
    private lateinit var cancelButton: Button

    /**
     * Uses the present-card background as this screen's reader background.
     */
    override fun currentReaderBackground() = PREV_BACKGROUND_PRESENT_CARD

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.payment_fragment_pin, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        readerImage = view.findViewById(R.id.payment_pin_reader_image)
        amountView = view.findViewById(R.id.payment_pin_amount)
        digitsView = view.findViewById(R.id.payment_pin_digits)
        cancelButton = view.findViewById(R.id.payment_pin_cancel)
        cancelButton.setOnClickListener { viewIntent(PaymentViewModel.ViewIntent.Cancel) }
        // Called after the lookups so the lateinit views exist if the base class delivers a state
        // from here.
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onPinEntrance(state: PaymentViewModel.State.PinEntrance) {
        // The image follows the reader's model and colour taken from the state.
        readerImage.setImageResource(state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color).image)
        // The amount is in minor units; for example, 1250 in SEK is divided by 100 and shown with
        // two decimals in the device's locale.
        amountView.text = formatCurrency(state.info.currency, state.info.amount)
        // One bullet per digit entered so far; 4 gives four bullets and 0 gives empty text. The
        // digits themselves are never shown.
        digitsView.text = "\u2022".repeat(state.digits)
    }

    internal companion object Factory : () -> PinFragment {
        override fun invoke() = PinFragment()
    }
}
