/*
 * Renders one predefined tip option row: a numbered label plus a value shown either as a
 * percentage or as a formatted currency amount, depending on the edit mode. The layout is inflated
 * and its two text views are looked up once at construction, and bind can then be called
 * repeatedly to refresh them.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.zalsavel.ui.text.CurrencyFormatter
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel
import com.torlatro.sdk.feature.cardreader.ui.R

import java.util.Currency
import java.util.Locale

class V3TippingPredefinedOptionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val index: TextView
    private val value: TextView

    init {
        // Inflating with this as the root attaches the layout's children directly to this
        // LinearLayout, so the findViewById calls just below can find them.
        View.inflate(context, R.layout.layout_item_tipping_predefined_option, this)

        index = findViewById(R.id.item_predefined_option_index)
        value = findViewById(R.id.item_predefined_option_value)

    }

    /**
     * In PERCENT mode optionValue is shown as a whole percent. In any other mode it is passed to
     * CurrencyFormatter.format unchanged, using a new formatter built with the device's default
     * locale on each call.
     */
    fun bind(optionIndex: Int, optionValue: Int, editMode: V3TippingPredefinedOptionsViewModel.EditMode, currency: Currency) {
        index.text = context.getString(R.string.touch_settings_tipping_predefined_option_index, optionIndex)
        value.text = when (editMode) {
            V3TippingPredefinedOptionsViewModel.EditMode.PERCENT -> context.getString(R.string.percentage, optionValue)
            else -> CurrencyFormatter.Builder().currency(currency).locale(Locale.getDefault()).build().format(optionValue).toString()
        }
    }
}
