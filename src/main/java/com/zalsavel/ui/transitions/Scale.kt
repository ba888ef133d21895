/*
 * Animates a view's scaleX and scaleY together between a start value and an end value during an
 * androidx transition. Each capture method stores one float per axis in the TransitionValues map.
 * It uses the configured scale when one is set, and the view's current scale when the value is the
 * -1 sentinel. createAnimator reads both maps, fills in missing end values by capturing them from
 * the start view, and builds an AnimatorSet that plays an X and a Y ObjectAnimator at once. After
 * each one ends, the view's scale from before the transition is put back from view tags.
 */
package com.zalsavel.ui.transitions

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.transition.Transition
import androidx.transition.TransitionValues
import com.torlatro.sdk.R

class Scale : Transition {

    /**
     * Keys under which the captured per-axis scales are kept in TransitionValues.values.
     */
    companion object {
        private const val PROPERTY_USE_X = "zalsavel:transition:scale:x"
        private const val PROPERTY_USE_Y = "zalsavel:transition:scale:y"
    }

    /**
     * -1f means no fixed value, so capture uses the view's own scale instead. For example,
     * startScale 0.5 with endScale -1 on a view at scale 1 animates from 0.5 to 1 on both axes.
     */
    private var startScale = -1f
    private var endScale = -1f

    constructor()
    /**
     * Reads startScale and endScale from the Scale styleable; missing attributes keep the -1
     * sentinel, and recycle runs in finally even if reading throws.
     */
    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        context.obtainStyledAttributes(attr, R.styleable.Scale).run {
            try {
                startScale = getFloat(R.styleable.Scale_startScale, -1f)
                endScale = getFloat(R.styleable.Scale_endScale, -1f)
            } finally {
                recycle()
            }
        }
    }

    override fun captureEndValues(transitionValues: TransitionValues) {
        transitionValues.values[PROPERTY_USE_X] = if (endScale == -1f) transitionValues.view.scaleX else endScale
        transitionValues.values[PROPERTY_USE_Y] = if (endScale == -1f) transitionValues.view.scaleY else endScale
    }

    override fun captureStartValues(transitionValues: TransitionValues) {
        transitionValues.values[PROPERTY_USE_X] = if (startScale == -1f) transitionValues.view.scaleX else startScale
        transitionValues.values[PROPERTY_USE_Y] = if (startScale == -1f) transitionValues.view.scaleY else startScale
    }

    /**
     * Returns null when there are no start values or when any captured axis value is absent from
     * either map.
     */
    override fun createAnimator(sceneRoot: ViewGroup, startValues: TransitionValues?, endValues: TransitionValues?): Animator? {
        var animator: Animator? = null
        if (startValues == null) {
            return null
        }

        val startScaleX = startValues.values[PROPERTY_USE_X] as Float?
        if (startScaleX != null) {
            val startScaleY = startValues.values[PROPERTY_USE_Y] as Float?
            if (startScaleY != null) {
                // When the end scene has no values for this view, end values are captured from the
                // start view, so the configured endScale or the view's current scale is used.
                val endValuesNotNull = endValues ?: TransitionValues(startValues.view).apply {
                    captureEndValues(this)
                }

                val endScaleX = endValuesNotNull.values[PROPERTY_USE_X] as Float?
                if (endScaleX != null) {
                    val endScaleY = endValuesNotNull.values[PROPERTY_USE_Y] as Float?
                    if (endScaleY != null) {
                        animator = createAnimator(startValues.view, startScaleX, endScaleX, startScaleY, endScaleY)
                    }
                }
            }
        }

        return animator
    }

    fun setEndScale(scale: Float) {
        endScale = scale
    }

    fun setStartScale(scale: Float) {
        startScale = scale
    }

    /**
     * Returns null when neither axis changes, so no animator runs. Both current scales are saved
     * in tags before the view is set to the start scales right away.
     */
    private fun createAnimator(view: View, startScaleX: Float, endScaleX: Float, startScaleY: Float, endScaleY: Float): Animator? {
        if (startScaleX == endScaleX && startScaleY == endScaleY) {
            return null
        }
        view.setTag(R.id.scale_transition_saved_scale_x, view.scaleX)
        view.setTag(R.id.scale_transition_saved_scale_y, view.scaleY)
        view.scaleX = startScaleX
        view.scaleY = startScaleY
        val animatorX = ObjectAnimator.ofFloat(view, "scaleX", startScaleX, endScaleX).apply {
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                    // The end listener is attached only once the animation starts; on end it
                    // restores the saved scaleX, or 1 when the tag is missing.
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationEnd(animator: Animator) {
                            view.scaleX = (view.getTag(R.id.scale_transition_saved_scale_x) as Float?)
                                    ?: 1f
                        }

                        override fun onAnimationRepeat(animator: Animator) = Unit
                        override fun onAnimationCancel(animator: Animator) = Unit
                        override fun onAnimationStart(animator: Animator) = Unit
                    })
                }

                override fun onAnimationEnd(animator: Animator) = Unit
                override fun onAnimationCancel(animator: Animator) = Unit
                override fun onAnimationRepeat(animator: Animator) = Unit
            })
        }
        val animatorY = ObjectAnimator.ofFloat(view, "scaleY", startScaleY, endScaleY).apply {
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                    // Same as for X: on end it restores the saved scaleY, or 1 when there is no
                    // tag.
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationEnd(animator: Animator) {
                            view.scaleY = (view.getTag(R.id.scale_transition_saved_scale_y) as Float?)
                                    ?: 1f
                        }

                        override fun onAnimationRepeat(animator: Animator) = Unit
                        override fun onAnimationCancel(animator: Animator) = Unit
                        override fun onAnimationStart(animator: Animator) = Unit
                    })
                }

                override fun onAnimationEnd(animator: Animator) = Unit
                override fun onAnimationCancel(animator: Animator) = Unit
                override fun onAnimationRepeat(animator: Animator) = Unit
            })
        }
        return AnimatorSet().apply {
            playTogether(animatorX, animatorY)
        }
    }
}
