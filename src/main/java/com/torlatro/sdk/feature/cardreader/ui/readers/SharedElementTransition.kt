/*
 * Builds fragment transactions that carry shared elements by name. A fragment implementing
 * SharedElementTransition exposes its transition names. beginSharedElementTransaction adds one
 * shared element per name when the fragment in the container has any, and otherwise uses the
 * standard open transition. The returned transaction is not committed, so callers add their
 * operation and commit it.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.content.Context
import android.view.View
import androidx.annotation.IdRes
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

internal interface SharedElementTransition {
    val sharedElementTags: Set<String>
}

internal fun FragmentManager.beginSharedElementTransaction(context: Context, @IdRes containerId: Int, destination: Fragment): FragmentTransaction {
    val transaction = beginTransaction()
    val fragment = findFragmentById(containerId)

    if (fragment is SharedElementTransition && fragment.sharedElementTags.isNotEmpty()) {
        fragment.sharedElementTags.forEach {
            // A fresh, unattached view only carries the name, so the transaction maps each name to
            // the same name in the destination.
            val element = View(context)

            ViewCompat.setTransitionName(element, it)
            transaction.addSharedElement(element, it)
        }
    } else {
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
    }

    destination.allowEnterTransitionOverlap = false
    destination.allowReturnTransitionOverlap = false
    // Reordering is required for postponed enter transitions, such as ScanningFragment's, to work.
    transaction.setReorderingAllowed(true)

    return transaction
}
