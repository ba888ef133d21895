package com.zalsavel.ui.extentions

import android.os.Parcelable
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Call forms taking the view as their first argument.
 */
fun setUnderline(view: TextView) = view.setUnderline()

fun removeUnderline(view: TextView) = view.removeUnderline()

fun setAccessibleTouchTarget(view: View) = view.setAccessibleTouchTarget()

/**
 * The saved states of every child of [group], keyed by view id, so that a custom view can keep
 * them in its own saved state.
 */
fun saveChildViewStates(group: ViewGroup): SparseArray<Parcelable?> {
    val states = SparseArray<Parcelable?>()
    for (i in 0 until group.childCount) group.getChildAt(i).saveHierarchyState(states)
    return states
}

fun restoreChildViewStates(group: ViewGroup, states: SparseArray<Parcelable?>) {
    for (i in 0 until group.childCount) group.getChildAt(i).restoreHierarchyState(states)
}
