/*
 * Defines a mutable set of toolbar, background and payment-screen colours, plus an optional
 * toolbar logo drawable.
 */
package com.obdatra.sdk.hips.ui.internal.theme

import android.graphics.drawable.Drawable

interface ThemeOptions {

    var toolbarColor: Int
    var toolbarTextColor: Int
    var toolbarLogoDrawable: Drawable?
    var backgroundColor: Int

    var paymentStatusTextColor: Int
    var paymentSummaryTextColor: Int
    var paymentStatusProgressColor: Int
    var paymentStatusDebugLogTextColor: Int
}
