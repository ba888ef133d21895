package com.torlatro.sdk.feature.cardreader.ui.custom

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.constraintlayout.widget.ConstraintHelper
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * A constraint helper that improves accessibility in
 * [ConstraintLayout]'s you can specify which views should work as elements inside a wrapper element.
 *
 */
internal class ConstraintLayoutAccessibilityHelper : ConstraintHelper {
    constructor(context: Context) : this(context, null)
    /**
     * The helper itself takes focus as a single element, so the screen reader reads the referenced
     * views together.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        isFocusable = true
        // isScreenReaderFocusable exists only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            isScreenReaderFocusable = true
        }
    }

    /**
     * Iterates through the [View] tree and disables accessibility for all the nested views.
     *
     * @param view A [View] object which accessibility should be disabled.
     */
    private fun disableAccessibilityForNestedViews(view: View) {
        view.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        (view as? ViewGroup)?.let {
            for (i in 0 until it.childCount) {
                disableAccessibilityForNestedViews(it.getChildAt(i))
            }
        }
    }

    /**
     * Iterates through the [View] tree and populates [AccessibilityEvent]
     * with all nested non ViewGroup [View]'s.
     *
     * @param view A [View] object to be processed
     * @param event An [AccessibilityEvent] object, that should be populated with nested view's data
     */
    private fun getNestedViewsAccessibilityEvent(view: View, event: AccessibilityEvent) {
        (view as? ViewGroup)?.let {
            for (i in 0 until it.childCount) {
                it.getChildAt(i).let { innerView ->
                    if (innerView.visibility == View.VISIBLE) {
                        // Only visible leaf views add text. Nested groups are walked instead, and
                        // INVISIBLE or GONE subtrees are skipped.
                        if (innerView !is ViewGroup) {
                            populateAccessibilityEvent(innerView, event)
                        } else {
                            getNestedViewsAccessibilityEvent(innerView, event)
                        }
                    }
                }
            }
        }
    }

    /**
     * Populates [AccessibilityEvent] object for a given [View].
     *
     * @param view A [View] object to be processed.
     * @param event An [AccessibilityEvent] object, that should be populated with view's data
     */
    private fun populateAccessibilityEvent(view: View?, event: AccessibilityEvent) {
        view ?: return
        // A content description replaces the view's own populated text. The view populates itself
        // only when the description is null.
        view.contentDescription?.let {
            event.text.add(it)
        } ?: view.onPopulateAccessibilityEvent(event)
    }

    override fun onPopulateAccessibilityEvent(event: AccessibilityEvent) {
        super.onPopulateAccessibilityEvent(event)
        (parent as? ConstraintLayout)?.let { constraintLayout ->
            event.text.clear()
            for (id in mIds) {
                // A zero id ends the scan, and any later entries are ignored.
                if (id == 0) {
                    break
                }

                constraintLayout.getViewById(id)?.let { view ->
                    populateAccessibilityEvent(view, event)
                    // Each referenced view is populated even when hidden, but its children are
                    // read only when it is visible.
                    if (view.visibility == View.VISIBLE) {
                        getNestedViewsAccessibilityEvent(view, event)
                    }
                }
            }
        }
    }

    override fun updatePreLayout(container: ConstraintLayout) {
        super.updatePreLayout(container)

        // Resolves the reference ids into mIds before they are used below.
        mReferenceIds?.let { setIds(it) }

        // Referenced views and all their descendants are hidden from accessibility so only this
        // helper is announced. This runs on every pre-layout, so children added later are also
        // covered.
        for (i in mIds) {
            container.getViewById(i)?.apply {
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                (this as? ViewGroup)?.let {
                    for (i in 0 until it.childCount) {
                        disableAccessibilityForNestedViews(it.getChildAt(i))
                    }
                }
            }
        }
    }
}
