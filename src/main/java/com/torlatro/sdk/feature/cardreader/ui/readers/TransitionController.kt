/*
 * Optional hooks a fragment can implement to prepare its enter and exit transitions and name
 * shared elements; every member defaults to a no-op.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import androidx.fragment.app.Fragment

interface TransitionController {
    fun onSetupEnterTransition(origin: Class<out Fragment>) = Unit
    fun onSetupExitTransition(destination: Class<out Fragment>) = Unit
    val sharedElementTags: Set<String> get() = emptySet()
}
