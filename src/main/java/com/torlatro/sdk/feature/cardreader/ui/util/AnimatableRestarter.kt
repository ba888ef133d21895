package com.torlatro.sdk.feature.cardreader.ui.util

import android.graphics.drawable.Drawable
import android.view.View
import androidx.vectordrawable.graphics.drawable.Animatable2Compat

/**
 * Starts an animated drawable again each time it ends, for as long as [view] is attached.
 */
internal class AnimatableRestarter(
    private val view: View,
    private val animatable: Animatable2Compat
) : Animatable2Compat.AnimationCallback() {
    override fun onAnimationEnd(drawable: Drawable?) {
        view.post {
            if (view.isAttachedToWindow) animatable.start()
        }
    }
}
