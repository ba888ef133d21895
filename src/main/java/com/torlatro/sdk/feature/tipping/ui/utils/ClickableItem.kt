/*
 * Pairs a view with a RectF as one value-compared data holder.
 */
package com.torlatro.sdk.feature.tipping.ui.utils

import android.graphics.RectF
import android.view.View

data class ClickableItem(val view: View, val rect: RectF)
