/*
 * Plug-in contract that maps payment states to a fragment class and a factory for it, and supplies
 * enter and exit transitions between fragment classes.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.transition.Transition
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel

internal interface PaymentsFragmentsProvider {
    /**
     * Returns null for states this provider does not handle, which lets the factory move on to the
     * next provider in its list.
     */
    fun onCreateFragmentContainer(
        context: Context,
        state: PaymentViewModel.State
    ): Pair<Class<out Fragment>, () -> Fragment>?

    fun onCreateEnterTransition(
        context: Context,
        from: Class<out Fragment>?,
        to: Class<out Fragment>
    ): Transition?

    fun onCreateExitTransition(
        context: Context,
        from: Class<out Fragment>?,
        to: Class<out Fragment>?
    ): Transition?
}
