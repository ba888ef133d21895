/*
 * Runs a ChangeBounds animation whose start or end bounds can come from another view, found by id
 * among the transitioning view's ancestors and their subtrees. Each capture method, when its id is
 * set and found, lets ChangeBounds capture the found view and copies those values into the
 * transitioning view's own map, so the framework still matches the original view. When no end
 * values exist, createAnimator builds them from the target and points them at the start view.
 */
package com.torlatro.sdk.feature.cardreader.ui.transition

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.transition.ChangeBounds
import androidx.transition.TransitionValues
import com.torlatro.sdk.feature.cardreader.ui.R

internal class ChangeBoundsByTarget : ChangeBounds {
    constructor() : super()
    constructor(
        context: Context,
        attr: AttributeSet,
    ) : super(context, attr) {
        // Both ids default to -1 when the attribute is absent, which the capture methods treat as
        // unset, falling back to plain ChangeBounds.
        context.obtainStyledAttributes(attr, R.styleable.ChangeBoundsByTarget).apply {
            try {
                sourceId = getResourceId(R.styleable.ChangeBoundsByTarget_sourceId, -1)
                targetId = getResourceId(R.styleable.ChangeBoundsByTarget_targetId, -1)
            } finally {
                recycle()
            }
        }
    }

    private var sourceId: Int = -1
    private var targetId: Int = -1

    // Walks up from the source view's parent until a view with the given id is found.
    private fun createTransitionalValues(
        id: Int,
        sourceView: View?,
    ): TransitionValues? {
        var parentViewGroup: ViewGroup? = sourceView?.parent as? ViewGroup
        while (parentViewGroup != null) {
            // findViewById searches this group and all its descendants, so the nearest ancestor
            // whose subtree holds the id wins, which covers siblings and cousins of the source
            // view.
            val view = parentViewGroup.findViewById<View>(id)
            if (view != null) {
                return TransitionValues(view)
            }
            parentViewGroup = parentViewGroup.parent as? ViewGroup
        }
        return null
    }

    override fun captureEndValues(srcValues: TransitionValues) {
        if (targetId != -1) {
            createTransitionalValues(targetId, srcValues.view)?.let { target ->
                super.captureEndValues(target)
                target.values.forEach { (key, value) ->
                    srcValues.values?.put(key, value)
                }
                // Returning here skips the plain capture below, so the view's own bounds are not
                // recorded.
                return
            }
        }

        super.captureEndValues(srcValues)
    }

    override fun captureStartValues(srcValues: TransitionValues) {
        if (sourceId != -1) {
            createTransitionalValues(sourceId, srcValues.view)?.let { target ->
                super.captureStartValues(target)
                target.values.forEach { (key, value) ->
                    srcValues.values?.put(key, value)
                }
                return
            }
        }

        super.captureStartValues(srcValues)
    }

    override fun createAnimator(
        sceneRoot: ViewGroup,
        startValues: TransitionValues?,
        endValues: TransitionValues?,
    ): Animator? {
        val endVals = endValues ?: createTransitionalValues(targetId, startValues?.view)?.also { target ->
            super.captureEndValues(target)
            // Pointing the captured values at the start view makes ChangeBounds move that view
            // toward the target's bounds instead of animating the target itself.
            target.view = startValues?.view
        } ?: return null

        return super.createAnimator(sceneRoot, startValues, endVals)
    }
}
