/*
 * Contract for choosing the fragment to show for a payment state, given the fragment class shown
 * now. create builds the implementation from an ordered list of providers.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import android.content.Context
import androidx.fragment.app.Fragment
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel

internal interface PaymentsFragmentsFactory {
    /**
     * The current class is passed so that transitions can depend on the screen being left. The
     * result may be null.
     */
    fun onCreateFragmentContainer(
        context: Context,
        current: Class<out Fragment>?,
        state: PaymentViewModel.State
    ): FragmentContainer?

    companion object {
        fun create(providers: List<PaymentsFragmentsProvider>): PaymentsFragmentsFactory {
            return PaymentsFragmentsFactoryImpl(providers)
        }
    }
}
