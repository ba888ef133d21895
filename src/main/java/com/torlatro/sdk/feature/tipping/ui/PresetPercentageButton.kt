/*
 * A card view that shows either a preset tip option, as a title with its amount formatted in a
 * given currency, or a custom-tip label with no amount line. The constructor inflates the layout
 * into the view itself and applies an optional background from the theme. Callers then use one of
 * the two bind methods, and each one reads its own title text-size attribute from the theme,
 * falling back to a dimension resource.
 */
package com.torlatro.sdk.feature.tipping.ui

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zalsavel.ui.text.CurrencyFormatter
import com.torlatro.sdk.feature.tipping.ui.utils.obtainDimension
import com.torlatro.sdk.feature.tipping.ui.utils.obtainResourceId
import java.util.Currency
import java.util.Locale

class PresetPercentageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {

    private val title: TextView
    private val description: TextView

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        inflate(context, R.layout.tipping_include_preset_tip_button, this)

        title = findViewById(R.id.preset_tip_amount_title)
        description = findViewById(R.id.preset_tip_amount_description)

        // The background is set only when the theme resolves this attribute; otherwise the view
        // keeps whatever background it already had.
        context.theme.obtainResourceId(R.attr.ppb_backgroundResource)?.let { backgroundRes ->
            setBackgroundResource(backgroundRes)
        }
    }

    fun bindCustomAmount() {
        title.setText(R.string.in_app_tipping_custom_tip)
        // The size is applied in pixels because the fallback comes from Resources.getDimension,
        // which already returns a pixel value.
        title.setTextSize(
            TypedValue.COMPLEX_UNIT_PX, context.theme
                .obtainDimension(R.attr.ppb_customTipTitleTextSize, resources.getDimension(R.dimen.tipping_preset_card_title2)))

        // Both bind methods set the description's visibility, so a reused card switched from one
        // mode to the other shows or hides the amount line correctly.
        description.visibility = View.GONE
    }

    fun bindTipAmount(tipAmount: TippingViewModel.TippingOption, currency: Currency) {
        title.text = tipAmount.title
        title.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, context.theme
                .obtainDimension(R.attr.ppb_titleTextSize, resources.getDimension(R.dimen.tipping_preset_card_title1)))

        description.visibility = View.VISIBLE
        val formattedAmount = CurrencyFormatter.Builder()
                .currency(currency)
                .locale(Locale.getDefault())
                .build()
                .format(tipAmount.amount)
                .toString()

        description.text = formattedAmount
    }
}
