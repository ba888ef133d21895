package com.zalsavel.payments.android.ui.payment

import android.content.Context
import androidx.transition.Transition
import com.zalsavel.payments.android.models.payment.PaymentViewModel

/**
 * Provider that returns fragments for payment states.
 */
public interface PaymentsFragmentsProvider {

    /**
     * Provide container for [state].
     *
     * @param state the state that user should see on the screen.
     */
    public fun onCreateFragmentContainer(
            context: Context,
            state: PaymentViewModel.State
    ): Pair<Class<out PaymentFragment>, () -> PaymentFragment>?

    /**
     * Called during fragments transaction when [PaymentFragment] should appear on the screen.
     *
     * @param from the fragment that is currently active.
     * @param to the fragment that is about to appear on the screen.
     */
    public fun onCreateEnterTransition(
            context: Context,
            from: Class<out PaymentFragment>,
            to: Class<out PaymentFragment>
    ): Transition

    /**
     * Called during fragments transaction when [PaymentFragment] should leave the screen.
     *
     * @param from the fragment that is leaving the screen.
     * @param to the fragment that replaces it.
     */
    public fun onCreateExitTransition(
            context: Context,
            from: Class<out PaymentFragment>,
            to: Class<out PaymentFragment>
    ): Transition

}
