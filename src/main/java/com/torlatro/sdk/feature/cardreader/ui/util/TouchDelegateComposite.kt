package com.torlatro.sdk.feature.cardreader.ui.util

import android.graphics.Rect
import android.view.MotionEvent
import android.view.TouchDelegate
import android.view.View

/**
 * Lets a parent hand touches to several children, each through its own delegate: the first
 * delegate that takes the event wins.
 */
internal class TouchDelegateComposite(
    view: View,
    private vararg val delegates: TouchDelegate
) : TouchDelegate(Rect(), view) {
    override fun onTouchEvent(event: MotionEvent): Boolean =
        delegates.any { delegate ->
            val copy = MotionEvent.obtain(event)
            try {
                delegate.onTouchEvent(copy)
            } finally {
                copy.recycle()
            }
        }
}
