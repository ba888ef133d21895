package com.torlatro.sdk.feature.cardreader.ui.payment

import androidx.transition.Transition

/**
 * Helper class, that allows to define payment [Fragment] transitions
 */
internal class FragmentContainer(
    val tag: Class<out PaymentFragment>,
    val factory: () -> PaymentFragment,
    val enterTransition: Transition,
    val exitTransition: (Class<out PaymentFragment>) -> Transition
)
