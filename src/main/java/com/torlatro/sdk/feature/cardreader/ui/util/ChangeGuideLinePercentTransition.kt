/*
 * Animates a ConstraintLayout Guideline's percent position as a scene transition. The start and
 * end percents come from XML attributes. When one is left at -1, it is read from the guideline's
 * layout params at capture time instead. createAnimator reads the captured values, falls back to
 * the configured ones, and drives setGuidelinePercent from a ValueAnimator.
 */
package com.torlatro.sdk.feature.cardreader.ui.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.transition.Transition
import androidx.transition.TransitionValues
import com.torlatro.sdk.feature.cardreader.ui.R

class ChangeGuideLinePercentTransition : Transition {

    // -1 means the guideline's current percent is captured instead
    var startPercent = -1F
        private set
    var endPercent = -1F
        private set

    constructor() : super()

    /**
     * Used when the transition is inflated from XML; any attribute that is not set keeps the -1
     * capture marker.
     */
    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        val typedArray =
            context.obtainStyledAttributes(attr, R.styleable.ChangeGuideLinePercentTransition)

        try {
            startPercent = typedArray.getFloat(
                R.styleable.ChangeGuideLinePercentTransition_startPercent,
                -1F
            )
            endPercent = typedArray.getFloat(
                R.styleable.ChangeGuideLinePercentTransition_endPercent,
                -1F
            )
        } finally {
            typedArray.recycle()
        }
    }

    private fun captureValue(value: Float, transitionValues: TransitionValues) {
        val view = transitionValues.view
        // Other views record nothing, and createAnimator skips them as well.
        if (view !is Guideline) {
            return
        }

        val percent = if (value == -1F)
            (view.layoutParams as ConstraintLayout.LayoutParams).guidePercent
        else
            value

        transitionValues.values[PROP_NAME_PERCENT] = percent
    }

    override fun captureEndValues(transitionValues: TransitionValues) {
        captureValue(endPercent, transitionValues)
    }

    override fun captureStartValues(transitionValues: TransitionValues) {
        captureValue(startPercent, transitionValues)
    }

    override fun createAnimator(
        sceneRoot: ViewGroup,
        startValues: TransitionValues?,
        endValues: TransitionValues?
    ): Animator? {
        // With no captured start and no configured start percent there is nothing to animate from;
        // the check below applies the same rule to the end.
        if (startValues == null && startPercent == -1F) {
            return null
        }

        if (endValues == null && endPercent == -1F) {
            return null
        }

        val view = endValues?.view ?: startValues?.view ?: return null

        if (view !is Guideline) {
            return null
        }

        // A captured value wins over the configured one. The fallback covers a guideline that is
        // present in only one scene.
        val startPercent = startValues?.values?.get(PROP_NAME_PERCENT) as? Float
            ?: this.startPercent

        val endPercent = endValues?.values?.get(PROP_NAME_PERCENT) as? Float
            ?: this.endPercent

        if (startPercent == endPercent) {
            return null
        }

        // For example, a start of 0.2 and an end of 0.6 move the guideline from 20% to 60% of the
        // parent. The end listener then pins it to exactly 0.6, even if the animation is cancelled
        // midway.
        return ValueAnimator.ofFloat(startPercent, endPercent).apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.setGuidelinePercent(endPercent)
                }
            })

            addUpdateListener {
                view.setGuidelinePercent(it.animatedValue as Float)
            }
        }
    }
}
