/*
 * Adds a non-cancelable Yes/No prompt about cancelling the purchase to an AlertDialog builder, and
 * returns the same builder for chaining.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import androidx.appcompat.app.AlertDialog
import com.torlatro.sdk.feature.cardreader.ui.R

internal fun AlertDialog.Builder.cancelPaymentPrompt(
    onPositive: () -> Unit,
    onNegative: () -> Unit
) = apply {
    setMessage(context.getString(R.string.cancel_purchase_text))
    setNegativeButton(context.getString(R.string.no)) { dialogInterface, _ ->
        onNegative()
        dialogInterface.dismiss()
    }
    // Dismisses before calling onPositive, whereas the No button calls onNegative before
    // dismissing.
    setPositiveButton(context.getString(R.string.yes)) { dialogInterface, _ ->
        dialogInterface.dismiss()
        onPositive()
    }
    // Back presses and outside taps don't close the dialog, so the user must answer Yes or No.
    setCancelable(false)
}
