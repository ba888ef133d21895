/*
 * Slides a view vertically into place when it appears, as a Visibility transition. The offset
 * comes from the deltaY dimension attribute, in pixels, and a zero offset means no animation. The
 * start capture records the view's translationY. onAppear then animates from that value plus the
 * offset back to the recorded value.
 */
package com.zalsavel.payments.android.ui.transition

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.transition.TransitionValues
import androidx.transition.Visibility
import com.zalsavel.payments.android.ui.R

class SlideIn : Visibility {

    private var delta = 0F

    constructor() : super()

    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        val typedArray = context.obtainStyledAttributes(attr, R.styleable.SlideIn)

        try {
            delta = typedArray.getDimension(R.styleable.SlideIn_deltaY, 0F)
        } finally {
            typedArray.recycle()
        }
    }

    override fun captureStartValues(transitionValues: TransitionValues) {
        super.captureStartValues(transitionValues)
        transitionValues.values[PROP_NAME_TRANSLATION] = transitionValues.view.translationY
    }

    override fun onAppear(
        sceneRoot: ViewGroup?,
        view: View?,
        startValues: TransitionValues?,
        endValues: TransitionValues?
    ): Animator? {
        // With no captured start, the view is assumed to rest at translation 0. For example, a
        // deltaY of 40px then animates translationY from 40 to 0.
        val endValue = startValues?.values?.get(PROP_NAME_TRANSLATION) as Float? ?: 0F
        return if (delta != 0F && view != null) {
            createAnimator(view, endValue + delta, endValue)
        } else null
    }

    private fun createAnimator(view: View, startValue: Float, endValue: Float): Animator {
        // The translation from before the animation is saved so that a cancelled slide restores it
        // instead of leaving the view offset.
        view.setTag(R.id.slide_transition_in_saved_transition_y, view.translationY)
        view.translationY = startValue

        return ObjectAnimator.ofFloat(view, "translationY", startValue, endValue).apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator) {
                    view.translationY = view.getTag(R.id.slide_transition_in_saved_transition_y) as Float
                }
            })
        }
    }
}

private const val PROP_NAME_TRANSLATION = "zalsavel:transition:translation:value"
