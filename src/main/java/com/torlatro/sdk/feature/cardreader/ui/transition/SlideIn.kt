/*
 * Slides appearing views vertically into their resting translationY. The offset comes from the
 * deltaY dimension in XML or from setDelta; captureStartValues records the view's translationY,
 * and onAppear starts the view at that value plus the offset and animates it back. An offset of 0
 * disables the animation.
 */
package com.torlatro.sdk.feature.cardreader.ui.transition

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.transition.TransitionValues
import androidx.transition.Visibility
import com.torlatro.sdk.feature.cardreader.ui.R

internal class SlideIn : Visibility {
    private var delta: Float = 0f

    constructor() : super()
    constructor(
        context: Context,
        attr: AttributeSet,
    ) : super(context, attr) {
        context.obtainStyledAttributes(attr, R.styleable.SlideIn).apply {
            try {
                delta = getDimension(R.styleable.SlideIn_deltaY, 0f)
            } finally {
                recycle()
            }
        }
    }

    fun setDelta(delta: Float) {
        this.delta = delta
    }

    private fun createAnimator(
        view: View,
        startValue: Float,
        endValue: Float,
    ): Animator {
        // The pre-animation translation is saved so a cancelled animation can put the view back; a
        // completed one simply ends at endValue.
        view.setTag(R.id.slide_transition_in_saved_transition_y, view.translationY)
        view.translationY = startValue

        return ObjectAnimator.ofFloat(view, "translationY", startValue, endValue)
            .apply {
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationCancel(animation: Animator) {
                        view.translationY = view.getTag(R.id.slide_transition_in_saved_transition_y) as Float
                    }
                })
            }
    }

    override fun captureStartValues(transitionValues: TransitionValues) {
        // The super call keeps the visibility data Visibility needs to decide whether a view
        // appears.
        super.captureStartValues(transitionValues)
        transitionValues.values[PROPNAME_TRANSLATION] = transitionValues.view.translationY
    }

    override fun onAppear(
        sceneRoot: ViewGroup,
        view: View,
        startValues: TransitionValues?,
        endValues: TransitionValues?,
    ): Animator? {
        val endValue = startValues?.values?.get(PROPNAME_TRANSLATION) as Float? ?: 0f

        if (delta == 0f || view == null) {
            return null
        }

        // Example: recorded translationY 0 and delta 48 animate from 48 to 0, moving the view up
        // into place since positive translationY points down.
        return createAnimator(view, endValue + delta, endValue)
    }
}
