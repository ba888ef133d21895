/*
 * Visibility transition that answers both appear and disappear with a plain value animator bound
 * to no view property, so affected views change visibility without visible motion while the
 * transition still runs for that animator's span.
 */
package com.torlatro.sdk.feature.cardreader.ui.transition

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.transition.TransitionValues
import androidx.transition.Visibility

internal class NoOp : Visibility {
    constructor() : super()
    constructor(
        context: Context,
        attr: AttributeSet,
    ) : super(context, attr)

    override fun onAppear(
        sceneRoot: ViewGroup,
        view: View,
        startValues: TransitionValues?,
        endValues: TransitionValues?,
    ): Animator? =
        ValueAnimator.ofFloat(0f, 1000f)

    override fun onDisappear(
        sceneRoot: ViewGroup,
        view: View,
        startValues: TransitionValues?,
        endValues: TransitionValues?,
    ): Animator? =
        ValueAnimator.ofFloat(0f, 1000f)
}
