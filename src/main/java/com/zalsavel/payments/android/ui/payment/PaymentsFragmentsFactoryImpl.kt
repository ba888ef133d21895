/*
 * Combines several providers into one factory. The first provider in list order that recognizes
 * the state supplies the fragment class and constructor, and that same provider builds both
 * transitions.
 */
package com.zalsavel.payments.android.ui.payment

import android.content.Context
import com.zalsavel.payments.android.models.payment.PaymentViewModel

internal class PaymentsFragmentsFactoryImpl(
        private val providers: List<PaymentsFragmentsProvider>
) : PaymentsFragmentsFactory {

    override fun onCreateFragmentContainer(
            context: Context,
            current: Class<out PaymentFragment>,
            state: PaymentViewModel.State
    ): FragmentContainer? {
        // Returns null when no provider handles the state. The enter transition is built now from
        // current, while the exit transition is a lambda that later receives the class of the
        // fragment that replaces this one.
        return providers.firstNotNullOfOrNull { provider ->
            provider.onCreateFragmentContainer(context, state)
                    ?.let { provider to it }
        }?.let { (provider, pair) ->
            FragmentContainer(
                    pair.first,
                    pair.second,
                    provider.onCreateEnterTransition(context, current, pair.first),
                    { provider.onCreateExitTransition(context, pair.first, it) }
            )
        }
    }

}
