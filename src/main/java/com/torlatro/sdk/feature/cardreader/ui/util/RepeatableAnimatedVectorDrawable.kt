/*
 * Loops an animated vector drawable in an ImageView. start and stop set a running flag and drive
 * the animation. An end callback restarts the animation through the view's message queue, and only
 * while the flag is still set.
 */
package com.torlatro.sdk.feature.cardreader.ui.util

import android.graphics.drawable.Animatable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

/**
 * Shows an animated vector drawable in [view] and plays it over and over while started.
 */
internal class RepeatableAnimatedVectorDrawable(
    private val view: ImageView,
    @DrawableRes drawable: Int
) : Animatable {

    /**
     * Null when the resource can't be loaded. Every use below is null-safe, so nothing is then
     * shown or played.
     */
    private val animation = AnimatedVectorDrawableCompat.create(view.context, drawable)

    private var running = false

    init {
        view.setImageDrawable(animation)
        animation?.registerAnimationCallback(object : androidx.vectordrawable.graphics.drawable.Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: android.graphics.drawable.Drawable?) {
                // The flag is checked again inside the posted block, so a stop between the end and
                // the post keeps the animation from restarting.
                if (running) view.post { if (running) animation.start() }
            }
        })
    }

    override fun start() {
        running = true
        animation?.start()
    }

    override fun stop() {
        running = false
        animation?.stop()
    }

    override fun isRunning(): Boolean = running
}
