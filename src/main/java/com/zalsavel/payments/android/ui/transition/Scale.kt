/*
 * Scales a view between a start factor and an end factor as a transition, using one factor for
 * both axes at each end. Each end is set through XML or a setter, or, at -1, taken from the view's
 * current scaleX and scaleY at capture time. createAnimator takes both ends from the captured
 * values and captures the end values itself if they are missing. The private overload then sets
 * the view to the start scale and plays the X and Y animators together.
 */
package com.zalsavel.payments.android.ui.transition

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
import com.zalsavel.payments.android.ui.R

class Scale : Transition {

    // -1 means the view's current scale is captured instead
    private var startScale = -1F
    private var endScale = -1F

    constructor() : super()

    /**
     * Inflated from XML; any attribute that is not set keeps the -1 capture marker.
     */
    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        val typedArray = context.obtainStyledAttributes(attr, R.styleable.Scale)

        try {
            startScale = typedArray.getFloat(R.styleable.Scale_startScale, -1F)
            endScale = typedArray.getFloat(R.styleable.Scale_endScale, -1F)
        } finally {
            typedArray.recycle()
        }
    }

    override fun captureEndValues(transitionValues: TransitionValues) {
        transitionValues.values[PROP_NAME_SCALE_X] =
            if (endScale == -1F) transitionValues.view.scaleX else endScale
        transitionValues.values[PROP_NAME_SCALE_Y] =
            if (endScale == -1F) transitionValues.view.scaleY else endScale
    }

    override fun captureStartValues(transitionValues: TransitionValues) {
        transitionValues.values[PROP_NAME_SCALE_X] =
            if (startScale == -1F) transitionValues.view.scaleX else startScale
        transitionValues.values[PROP_NAME_SCALE_Y] =
            if (startScale == -1F) transitionValues.view.scaleY else startScale
    }

    override fun createAnimator(
        sceneRoot: ViewGroup?,
        startValues: TransitionValues?,
        endValues: TransitionValues?
    ): Animator? {
        // A view without start values is not animated, because its starting scale is unknown.
        startValues ?: return null

        val startScaleX = startValues.values[PROP_NAME_SCALE_X] as Float? ?: return null
        val startScaleY = startValues.values[PROP_NAME_SCALE_Y] as Float? ?: return null

        // Without end values, capture them from the start view
        val endTransitionValues = endValues
            ?: TransitionValues(startValues.view).also(this::captureEndValues)

        val endScaleX = endTransitionValues.values[PROP_NAME_SCALE_X]
            as Float? ?: return null
        val endScaleY = endTransitionValues.values[PROP_NAME_SCALE_Y]
            as Float? ?: return null

        return createAnimator(startValues.view, startScaleX, endScaleX, startScaleY, endScaleY)
    }

    /**
     * Passing -1 switches this end back to capturing the view's own scale.
     */
    fun setEndScale(scale: Float) {
        this.endScale = scale
    }

    fun setStartScale(scale: Float) {
        this.startScale = scale
    }

    private fun createAnimator(view: View, startScaleX: Float, endScaleX: Float, startScaleY: Float, endScaleY: Float): Animator? {
        // No animator is made when both axes already match, for example a configured end of 1 on a
        // view captured at scale 1.
        if (startScaleX == endScaleX && startScaleY == endScaleY) {
            return null
        }

        // The scale from before the transition is kept in view tags so the end listeners can put
        // it back.
        view.setTag(R.id.scale_transition_saved_scale_x, view.scaleX)
        view.setTag(R.id.scale_transition_saved_scale_y, view.scaleY)

        // Sets the start scale right away, so the view already shows it while the animators wait
        // to begin.
        view.scaleX = startScaleX
        view.scaleY = startScaleY

        val scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", startScaleX, endScaleX)
        scaleXAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // When it ends, the view returns to the scale saved before the transition, or to 1
                // if the tag is missing, not to endScaleX. So a view at scale 1 that is scaled
                // from 1 to 0 goes back to 1 once the animation finishes.
                view.scaleX = view.getTag(R.id.scale_transition_saved_scale_x) as Float? ?: 1F
            }
        })
        val scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", startScaleY, endScaleY)
        scaleYAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                view.scaleY = view.getTag(R.id.scale_transition_saved_scale_y) as Float? ?: 1F
            }
        })

        return AnimatorSet().apply {
            playTogether(scaleXAnimator, scaleYAnimator)
        }
    }
}

private const val PROP_NAME_SCALE_X = "zalsavel:transition:scale:x"
private const val PROP_NAME_SCALE_Y = "zalsavel:transition:scale:y"
