@file:JvmName("FormattingKt")

package com.torlatro.sdk.feature.cardreader.ui.util

import android.app.Dialog
import android.content.Context
import android.util.TypedValue
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import com.torlatro.sdk.feature.cardreader.ui.R
import com.zalsavel.ui.text.CurrencyFormatter
import com.zalsavel.ui.text.OttoAmount
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.math.pow

/**
 * An amount in minor units written in the device's locale, e.g. 1250 in SEK as "12,50 kr".
 */
internal fun formatCurrency(currency: Currency, amount: Long): String {
    val format = NumberFormat.getCurrencyInstance(Locale.getDefault())
    format.currency = currency
    format.minimumFractionDigits = currency.defaultFractionDigits
    format.maximumFractionDigits = currency.defaultFractionDigits
    return format.format(amount / 10.0.pow(currency.defaultFractionDigits))
}

/**
 * An amount in minor units as the amount component shows it.
 */
internal fun formatCurrencyAsOttoAmount(currency: Currency, amount: Long): OttoAmount =
    CurrencyFormatter.Builder()
        .currency(currency)
        .locale(Locale.getDefault())
        .build()
        .formatAsOttoAmount(amount)

/**
 * The small card brand mark for a card type as the backend names it; a plain card for others.
 */
@DrawableRes
internal fun String?.getDingbatForCardType(): Int = when (this?.uppercase(Locale.ROOT)) {
    "VISA" -> R.drawable.dingbat_card_visa
    "MASTERCARD" -> R.drawable.dingbat_card_mastercard
    "MAESTRO" -> R.drawable.dingbat_card_maestro
    "AMEX", "AMERICAN_EXPRESS" -> R.drawable.dingbat_card_amex
    else -> R.drawable.dingbat_card_generic
}

/**
 * Shows the dialog unless the fragment is on its way out.
 */
internal fun Dialog.show(fragment: Fragment) {
    if (fragment.isAdded && !fragment.isRemoving) show()
}

/**
 * Scale-independent pixels in pixels for the context's display.
 */
internal fun Int.spToPx(context: Context): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, toFloat(), context.resources.displayMetrics)
