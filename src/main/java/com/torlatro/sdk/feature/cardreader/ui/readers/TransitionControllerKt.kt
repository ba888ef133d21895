/*
 * Builds an uncommitted fragment transaction between an origin and a destination, letting either
 * side prepare through TransitionController when it implements it. Origin exit setup runs now,
 * destination enter setup waits until commit, and the callback picks the animation; the caller
 * still adds the destination and commits.
 */
@file:JvmName("TransitionControllerKt")

package com.torlatro.sdk.feature.cardreader.ui.readers

import android.content.Context
import android.view.View
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

fun FragmentManager.beginSharedElementTransaction(
    context: Context,
    origin: Fragment?,
    destination: Fragment,
    onGetTransition: (origin: Class<out Fragment>, destination: Class<out Fragment>) -> Int
) =
    beginTransaction().apply {
        if (origin != null) {
            if (origin is TransitionController) {
                origin.onSetupExitTransition(destination::class.java)

                origin.sharedElementTags.forEach {
                    // addSharedElement needs a view, so each tag gets a fresh detached View
                    // carrying that transition name.
                    addSharedElement(View(context).apply {
                        ViewCompat.setTransitionName(this, it)
                    }, it)
                }
            }

            if (destination is TransitionController) {
                // Deferred until commit, so enter setup runs only once the transaction is actually
                // committed.
                runOnCommit {
                    destination.onSetupEnterTransition(origin::class.java)
                }
            }

            onGetTransition(origin::class.java, destination::class.java).also {
                // TRANSIT_NONE from the callback leaves the transition unset instead of applying
                // it.
                if (it != FragmentTransaction.TRANSIT_NONE) {
                    setTransition(it)
                }
            }
        } else {
            // With no origin fragment, the open transition is always used.
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        }

        // Set on every call, including when origin is null.
        destination.apply {
            allowEnterTransitionOverlap = false
            allowReturnTransitionOverlap = false
        }

        setReorderingAllowed(true)
    }
