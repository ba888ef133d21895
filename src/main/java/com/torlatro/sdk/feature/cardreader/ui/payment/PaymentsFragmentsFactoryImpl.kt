/*
 * Builds a fragment container for a payment state by asking the providers in list order and using
 * the first one that answers. That same provider then supplies the tag, the fragment factory, and
 * both the enter and exit transitions.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import android.content.Context
import androidx.fragment.app.Fragment
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel

internal class PaymentsFragmentsFactoryImpl(
    private val providers: List<PaymentsFragmentsProvider>
) : PaymentsFragmentsFactory {
    override fun onCreateFragmentContainer(
        context: Context,
        current: Class<out Fragment>?,
        state: PaymentViewModel.State
    ): FragmentContainer? {
        // Earlier providers take precedence. If every provider returns null, this method returns
        // null and builds no container.
        val (provider, pair) = providers.firstNotNullOfOrNull { provider ->
            provider.onCreateFragmentContainer(context, state)?.let { provider to it }
        } ?: return null
        return FragmentContainer(
            tag = pair.first,
            factory = pair.second,
            enterTransition = provider.onCreateEnterTransition(
                context,
                current,
                pair.first
            ),
            exitTransition = { next ->
                provider.onCreateExitTransition(context, pair.first, next)
            }
        )
    }
}
