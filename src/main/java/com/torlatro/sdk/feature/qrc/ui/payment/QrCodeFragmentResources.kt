/*
 * Wraps one drawable resource id, annotated so lint checks that it is a drawable.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import androidx.annotation.DrawableRes

class QrCodeFragmentResources(
    @DrawableRes
    val paymentReady: Int
)
