/*
 * Provides default ThemeOptions built from the SDK's colour and drawable resources at
 * construction. Every property is a var, so a caller can replace any value after creating the
 * object.
 */
package com.obdatra.sdk.hips.ui.internal.theme

import android.content.Context
import android.graphics.drawable.Drawable

import com.obdatra.sdk.hips.ui.R
import com.obdatra.sdk.hips.ui.internal.ext.getColorCompat
import com.obdatra.sdk.hips.ui.internal.ext.getDrawableCompat

class HipsThemeOptions(context: Context): ThemeOptions {

    /**
     * toolbarColor and backgroundColor read the same colour resource, so they start out equal
     * until one of them is changed.
     */
    override var toolbarColor: Int
        = context.getColorCompat(R.color.hipsSdkBackground)

    override var toolbarTextColor: Int
        = context.getColorCompat(R.color.hipsSdkCardTextStateActive)

    /**
     * The property is nullable to match ThemeOptions, and its default comes from the
     * logo_hips_blue drawable.
     */
    override var toolbarLogoDrawable: Drawable?
        = context.getDrawableCompat(R.drawable.logo_hips_blue)

    override var backgroundColor: Int
        = context.getColorCompat(R.color.hipsSdkBackground)

    /**
     * Status text and summary text start from the same colour resource.
     */
    override var paymentStatusTextColor: Int
        = context.getColorCompat(R.color.hipsSdkUiPaymentText)

    override var paymentSummaryTextColor: Int
        = context.getColorCompat(R.color.hipsSdkUiPaymentText)

    override var paymentStatusProgressColor: Int
        = context.getColorCompat(R.color.hipsSdkColorAccentDay)

    /**
     * The debug log text has its own colour resource, separate from the other payment text.
     */
    override var paymentStatusDebugLogTextColor: Int
        = context.getColorCompat(R.color.hipsSdkUiPaymentLogText)
}
