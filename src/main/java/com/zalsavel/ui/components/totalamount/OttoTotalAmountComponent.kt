/*
 * Shows a formatted amount with its currency symbol either left or right of it, plus optional
 * lines of text above and below. Setting ottoAmount fills the number, stores the symbol and then
 * sets the position, whose setter calls showCurrency to place the symbol. setAmountCurrencySymbol
 * and amountCurrencyPosition can also change these parts one at a time. The child views come from
 * the layout inflated in init and are looked up by id on every access.
 */
package com.zalsavel.ui.components.totalamount

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.zalsavel.ui.text.OttoAmount
import com.torlatro.sdk.R

/**
 * A large amount with its currency symbol on either side, and an optional line of text above
 * and below it.
 */
class OttoTotalAmountComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        orientation = VERTICAL
        // Inflating into this attaches the layout's views as children, so every getter below finds
        // its view only after this has run.
        inflate(context, R.layout.component_total_amount, this)
    }

    val amountValueTextView: AppCompatTextView get() = findViewById(R.id.amount_value_text_view)
    val amountCurrencyTextViewLeft: AppCompatTextView get() = findViewById(R.id.amount_currency_text_view_left)
    val amountCurrencyTextViewRight: AppCompatTextView get() = findViewById(R.id.amount_currency_text_view_right)
    val amountSecondaryTextViewTop: AppCompatTextView get() = findViewById(R.id.amount_secondary_text_view_top)
    val amountSecondaryTextViewBottom: AppCompatTextView get() = findViewById(R.id.amount_secondary_text_view_bottom)

    /**
     * Kept apart from the views so that a later position change can redraw the symbol on the other
     * side.
     */
    private var currencySymbol: String = ""

    var amountCurrencyPosition: OttoTotalAmountCurrencyPosition = OttoTotalAmountCurrencyPosition.START
        set(value) {
            field = value
            showCurrency()
        }

    var ottoAmount: OttoAmount? = null
        /**
         * Renamed for the JVM because this setter and setOttoAmount(OttoAmount) would otherwise
         * share one signature.
         */
        @JvmName("updateOttoAmount")
        set(value) {
            field = value
            // A null amount leaves the shown views and the description as they were.
            if (value != null) {
                amountValueTextView.text = value.amountString
                currencySymbol = value.currencySymbol
                // Set after currencySymbol because this setter runs showCurrency, which must see
                // the new symbol.
                amountCurrencyPosition = value.currencyPosition
                contentDescription = listOf(value.amountString, value.currencySymbol).let {
                    // With START the two parts swap, giving e.g. "$ 9.99"; with END it reads like
                    // "9,99 kr".
                    if (value.currencyPosition == OttoTotalAmountCurrencyPosition.START) it.reversed() else it
                }.joinToString(" ")
            }
        }

    var secondaryTextTop: CharSequence?
        get() = amountSecondaryTextViewTop.text
        set(value) {
            amountSecondaryTextViewTop.text = value
            amountSecondaryTextViewTop.setVisibilityVisibleOrGone(!value.isNullOrEmpty())
        }

    var secondaryTextBottom: CharSequence?
        get() = amountSecondaryTextViewBottom.text
        set(value) {
            amountSecondaryTextViewBottom.text = value
            amountSecondaryTextViewBottom.setVisibilityVisibleOrGone(!value.isNullOrEmpty())
        }

    fun setOttoAmount(amount: OttoAmount) {
        ottoAmount = amount
    }

    fun setSecondaryTextTop(text: String) {
        secondaryTextTop = text
    }

    /**
     * Changes only the shown number; ottoAmount and the content description keep their old values.
     */
    fun setTotalAmountValue(value: String) {
        amountValueTextView.text = value
    }

    fun setAmountCurrencySymbol(symbol: String) {
        currencySymbol = symbol
        showCurrency()
    }

    private fun showCurrency() {
        val start = amountCurrencyPosition == OttoTotalAmountCurrencyPosition.START
        amountCurrencyTextViewLeft.text = if (start) currencySymbol else ""
        amountCurrencyTextViewRight.text = if (start) "" else currencySymbol
        // An empty symbol hides both sides and their spacers, whatever the position.
        amountCurrencyTextViewLeft.setVisibilityVisibleOrGone(start && currencySymbol.isNotEmpty())
        amountCurrencyTextViewRight.setVisibilityVisibleOrGone(!start && currencySymbol.isNotEmpty())
        findViewById<AppCompatTextView>(R.id.amount_currency_text_view_left_space).setVisibilityVisibleOrGone(start && currencySymbol.isNotEmpty())
        findViewById<AppCompatTextView>(R.id.amount_currency_text_view_right_space).setVisibilityVisibleOrGone(!start && currencySymbol.isNotEmpty())
    }
}
