package com.zalsavel.payments.android.ui.payment

import android.content.Context
import com.zalsavel.payments.android.models.payment.PaymentViewModel

/**
 * Creates fragment for specific [PaymentViewModel.State].
 */
public interface PaymentsFragmentsFactory {

    /**
     * Called during [PaymentViewModel.State] transition to create new [FragmentContainer].
     *
     * @param current the fragment that is currently active.
     * @param state the state that user should see on the screen.
     */
    public fun onCreateFragmentContainer(
        context: Context,
        current: Class<out PaymentFragment>,
        state: PaymentViewModel.State
    ): FragmentContainer?

    public companion object {

        /**
         * Combine all [providers] into one factory.
         */
        public fun create(providers: List<PaymentsFragmentsProvider>): PaymentsFragmentsFactory {
            // The order of providers sets priority: the first provider that returns a container
            // for a state is used.
            return PaymentsFragmentsFactoryImpl(providers)
        }

    }

}
