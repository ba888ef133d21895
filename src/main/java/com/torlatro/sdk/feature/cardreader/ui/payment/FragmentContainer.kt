package com.torlatro.sdk.feature.cardreader.ui.payment

import androidx.fragment.app.Fragment
import androidx.transition.Transition

/**
 * Helper class, that allows to define payment [Fragment] transitions
 */
internal class FragmentContainer(
    val tag: Class<out Fragment>,
    val factory: () -> Fragment,
    val enterTransition: Transition?,
    val exitTransition: (Class<out Fragment>?) -> Transition?
)
