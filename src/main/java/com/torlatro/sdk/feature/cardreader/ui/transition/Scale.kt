/*
 * Animates a view's scaleX and scaleY together between a start and an end scale. Each scale comes
 * from XML or a setter, or, when left at -1, from the view's current scale, and one set value is
 * used for both axes. The capture methods store these under the ScaleKt keys; createAnimator reads
 * them back, and the private overload saves the view's scale in tags, snaps it to the start scale
 * and restores the saved scale when the animation ends.
 */
package com.torlatro.sdk.feature.cardreader.ui.transition

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.transition.Transition
import androidx.transition.TransitionValues
import com.torlatro.sdk.feature.cardreader.ui.R

internal class Scale : Transition {
    private var startScale = -1f
    private var endScale = -1f

    constructor() : super()
    constructor(
        context: Context,
        attr: AttributeSet,
    ) : super(context, attr) {
        context.obtainStyledAttributes(attr, R.styleable.Scale).apply {
            try {
                startScale = getFloat(R.styleable.Scale_startScale, -1f)
                endScale = getFloat(R.styleable.Scale_endScale, -1f)
            } finally {
                recycle()
            }
        }
    }

    fun setEndScale(scale: Float) {
        endScale = scale
    }

    fun setStartScale(scale: Float) {
        startScale = scale
    }

    /**
     * Example: endScale 0.8 stores 0.8 for both axes, while endScale -1 on a view at scaleX 1.2
     * and scaleY 1 stores 1.2 and 1.
     */
    override fun captureEndValues(transitionValues: TransitionValues) {
        transitionValues.values[PROPNAME_SCALE_X] =
            if (endScale != -1f) endScale else transitionValues.view.scaleX

        transitionValues.values[PROPNAME_SCALE_Y] =
            if (endScale != -1f) endScale else transitionValues.view.scaleY
    }

    override fun captureStartValues(transitionValues: TransitionValues) {
        transitionValues.values[PROPNAME_SCALE_X] =
            if (startScale != -1f) startScale else transitionValues.view.scaleX

        transitionValues.values[PROPNAME_SCALE_Y] =
            if (startScale != -1f) startScale else transitionValues.view.scaleY
    }

    override fun createAnimator(
        sceneRoot: ViewGroup,
        startValues: TransitionValues?,
        endValues: TransitionValues?,
    ): Animator? {
        if (startValues == null) {
            return null
        }
        (startValues.values[PROPNAME_SCALE_X] as Float?)?.let { startScaleX ->
            (startValues.values[PROPNAME_SCALE_Y] as Float?)?.let { startScaleY ->
                val endVals = endValues ?: TransitionValues(startValues.view).also(::captureEndValues)
                (endVals.values[PROPNAME_SCALE_X] as Float?)?.let { endScaleX ->
                    (endVals.values[PROPNAME_SCALE_Y] as Float?)?.let { endScaleY ->
                        return createAnimator(startValues.view, startScaleX, endScaleX, startScaleY, endScaleY)
                    }
                }
            }
        }

        return null
    }

    private fun createAnimator(
        view: View,
        startScaleX: Float,
        endScaleX: Float,
        startScaleY: Float,
        endScaleY: Float,
    ): Animator? {
        // Nothing would change, so no animator is made and the view and its tags are left
        // untouched.
        if (startScaleX == endScaleX && startScaleY == endScaleY) {
            return null
        }

        // Saved before the view is snapped to the start scale, since the end listeners restore the
        // view from these tags.
        view.setTag(R.id.scale_transition_saved_scale_x, view.scaleX)
        view.setTag(R.id.scale_transition_saved_scale_y, view.scaleY)
        view.scaleX = startScaleX
        view.scaleY = startScaleY

        val scaleX = ObjectAnimator.ofFloat(view, "scaleX", startScaleX, endScaleX)
            .apply {
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Restores the pre-animation scale, not endScaleX: a view at 1 animated
                        // from 1 to 0.5 snaps back to 1 when the animation ends; 1.0 is used if
                        // the tag is missing.
                        view.scaleX = view.getTag(R.id.scale_transition_saved_scale_x) as Float? ?: 1.0f
                    }
                })
            }

        val scaleY = ObjectAnimator.ofFloat(view, "scaleY", startScaleY, endScaleY)
            .apply {
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        view.scaleY = view.getTag(R.id.scale_transition_saved_scale_y) as Float? ?: 1.0f
                    }
                })
            }

        return AnimatorSet().apply {
            playTogether(scaleX, scaleY)
        }
    }
}
