/*
 * Slides a view vertically into place when it appears during an androidx Visibility transition.
 * The start translationY is captured into the values map. onAppear then animates from that value
 * plus delta back to it, so a positive delta moves the view up into its place. The offset comes
 * from the deltaY dimension attribute or from setDelta; with delta 0 no animator is made.
 */
package com.zalsavel.ui.transitions

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.transition.TransitionValues
import androidx.transition.Visibility
import com.torlatro.sdk.R

class SlideIn : Visibility {

    companion object {
        private const val PROPERTY_USE_VALUE = "zalsavel:transition:translation:value"
    }

    /**
     * Vertical offset in pixels, since getDimension returns pixels.
     */
    private var delta = 0f

    constructor()
    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        context.obtainStyledAttributes(attr, R.styleable.SlideIn).run {
            try {
                delta = getDimension(R.styleable.SlideIn_deltaY, 0f)
            } finally {
                recycle()
            }
        }
    }

    /**
     * The view's translationY from before the animation is kept in a tag and restored only if the
     * animation is cancelled; the view is set to startValue at once.
     */
    private fun createAnimator(view: View, startValue: Float, endValue: Float): Animator {
        view.setTag(R.id.slide_transition_in_saved_transition_y, view.translationY)
        view.translationY = startValue
        return ObjectAnimator.ofFloat(view, "translationY", startValue, endValue).apply {
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationEnd(animator: Animator) = Unit
                        override fun onAnimationRepeat(animator: Animator) = Unit
                        override fun onAnimationCancel(animator: Animator) {
                            view.translationY = view.getTag(R.id.slide_transition_in_saved_transition_y) as Float
                        }

                        override fun onAnimationStart(animator: Animator) = Unit
                    })
                }

                override fun onAnimationEnd(animator: Animator) = Unit

                override fun onAnimationCancel(animator: Animator) = Unit

                override fun onAnimationRepeat(animator: Animator) = Unit
            })
        }
    }

    override fun captureStartValues(transitionValues: TransitionValues) {
        super.captureStartValues(transitionValues)
        transitionValues.values[PROPERTY_USE_VALUE] = transitionValues.view.translationY
    }

    override fun onAppear(sceneRoot: ViewGroup?, view: View?, startValues: TransitionValues?, endValues: TransitionValues?): Animator? {
        // With no captured start value, 0 is used. For example, delta 100 and a captured 0 animate
        // translationY from 100 to 0.
        val startValue = (startValues?.values?.get(PROPERTY_USE_VALUE) as Float?) ?: 0f
        return if (delta == 0f || view == null) {
            null
        } else {
            createAnimator(view, startValue + delta, startValue)
        }
    }

    fun setDelta(delta: Float) {
        this.delta = delta
    }
}
