/*
 * Pairs a view with a RectF area belonging to that view.
 */
package com.zalsavel.android.tipping.ui.utils

import android.graphics.RectF
import android.view.View

data class ClickableItem(
    val view: View,
    val rect: RectF
)
