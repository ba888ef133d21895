/*
 * Enlarges a view's hit rect to at least 48dp in each direction and returns a touch delegate for
 * that rect; getHitRect reports the rect in the parent's coordinates, so the delegate belongs on
 * the parent view.
 */
package com.torlatro.sdk.feature.cardreader.ui.util

import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View

import com.zalsavel.ui.extentions.dpToPx

/**
 * Grows the view's hit rect so that it is at least 48dp high and wide.
 */
fun View.accessibleTouchDelegate(): TouchDelegate {
    val rect = Rect()
    getHitRect(rect)
    val minimumHeight = context.dpToPx(48)
    val height = (rect.bottom - rect.top).toFloat()
    if (minimumHeight > height) {
        // Half the shortfall goes on each side, and the +1 covers truncation: a 40px height
        // against a 96px minimum gives inset 29, so the rect grows to 98px.
        val inset = ((minimumHeight - height) / 2).toInt() + 1
        rect.top -= inset
        rect.bottom += inset
    }
    val minimumWidth = context.dpToPx(48)
    val width = (rect.right - rect.left).toFloat()
    if (minimumWidth > width) {
        val inset = ((minimumWidth - width) / 2).toInt() + 1
        rect.left -= inset
        rect.right += inset
    }
    return TouchDelegate(rect, this)
}
