/*
 * A list row for one predefined tip option, showing its position and its value as either a
 * percentage or a currency amount. init inflates the row layout into this LinearLayout and looks
 * up the two text views once. Each bind call then reuses them, so one view can be rebound for
 * different options.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.zalsavel.ui.text.CurrencyFormatter
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingPredefinedOptionsViewModel.EditMode
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingPredefinedOptionsViewModel.EditMode.PERCENT
import com.torlatro.sdk.feature.cardreader.ui.R

import java.util.Currency
import java.util.Locale

internal class TerminalTippingPredefinedOptionView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defResId: Int = 0
) : LinearLayout(context, attrs, defResId) {

    private val index: TextView
    private val value: TextView

    init {
        View.inflate(context, R.layout.layout_item_tipping_predefined_option, this)
        index = findViewById(R.id.item_predefined_option_index)
        value = findViewById(R.id.item_predefined_option_value)
    }

    fun bind(optionIndex: Int, optionValue: Int, editMode: EditMode, currency: Currency) {
        // optionIndex is inserted as given, so the caller decides whether numbering starts at 0 or
        // 1.
        index.text = context.getString(R.string.touch_settings_tipping_predefined_option_index, optionIndex)

        // PERCENT puts the number into the percentage string. Any other edit mode formats
        // optionValue as money in the given currency, using the device's default locale.
        value.text = if (editMode == PERCENT) context.getString(R.string.percentage, optionValue)
        else CurrencyFormatter.Builder()
                .currency(currency)
                .locale(Locale.getDefault())
                .build().format(optionValue).toString()
    }
}
