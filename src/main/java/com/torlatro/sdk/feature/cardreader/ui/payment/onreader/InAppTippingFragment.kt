/*
 * Embeds the tipping screen inside the card payment flow and relays events between two
 * activity-scoped view models. When the payment flow reports WaitingForGratuity, a tipping UI
 * child fragment is swapped in, the tipping state is observed and the tipping view model is
 * started with the amount, currency, limits and accessibility options. Tipping results such as an
 * entered tip, a cancel or accessibility-menu changes are turned into payment view intents through
 * viewIntent. In the other direction, a PromptVisible payment state sends Continue to the tipping
 * view model.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer

import com.torlatro.sdk.feature.tipping.ui.InAppTippingUiFragment
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.State
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentViewModel
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment

internal class InAppTippingFragment : PaymentFragment() {

    /**
     * Both view models are scoped to the activity, so this fragment, its tipping child and other
     * fragments of the same activity share the same instances.
     */
    private val viewModel: CardPaymentViewModel by viewModels(ownerProducer = { requireActivity() })
    private val tippingViewModel: TippingViewModel by viewModels(ownerProducer = { requireActivity() })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.payment_fragment_in_app_tipping, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The observer only reacts to PromptVisible; every other payment state is ignored here.
        viewModel.state.observe(viewLifecycleOwner) {
            if (it is CardPaymentViewModel.State.PromptVisible) {
                tippingViewModel.intent(TippingViewModel.ViewIntent.Continue)
            }
        }
    }

    override fun onWaitingForGratuity(state: State.WaitingForGratuity) {
        // The commit runs synchronously, so the child fragment is attached before the Start intent
        // below reaches the tipping view model.
        val frag = InAppTippingUiFragment()
        childFragmentManager
            .beginTransaction().replace(R.id.payment_in_app_tipping_root_view, frag)
            .commitNowAllowingStateLoss()
        // LiveData ignores a repeat registration of the same observer with the same owner, so a
        // second WaitingForGratuity does not double the callbacks.
        tippingViewModel.state.observe(viewLifecycleOwner, observer)

        // Any accessibility mode other than HighContrast or SpeechMode is sent to tipping as null.
        val mode = when (state.info.accessibilityMode) {
            is AccessibilityMode.HighContrast -> AccessibilityModeType.HighContrast
            is AccessibilityMode.SpeechMode -> AccessibilityModeType.Speech
            else -> null
        }

        // The max percentage is widened to Long to match the Start intent's parameter.
        tippingViewModel.intent(
            TippingViewModel.ViewIntent.Start(
                state.info.amount,
                state.info.currency,
                state.mode,
                state.maxPercentage.toLong(),
                state.allowCents,
                state.supportedAccessibilityModes,
                mode
            )
        )
    }

    /**
     * Wrong gratuity values get no handling in this fragment.
     */
    override fun onWrongGratuityValue(state: State.WrongGratuityValue) = Unit

    /**
     * This property is initialised during construction, before any onWaitingForGratuity call can
     * register it.
     */
    private val observer = Observer<TippingViewModel.State> {
        when (it) {
            is TippingViewModel.State.TipAmountEntered -> onTipAmountEntered(it)
            is TippingViewModel.State.Cancelled -> onTipCancelled()
            is TippingViewModel.State.SelectAccessibilityMode -> onBottomSheetSelectAccessibilityMode(it.accessibilityModeType)
            is TippingViewModel.State.ShowAccessibilityModeOptions -> onShowAccessibilityModeOptions()
            is TippingViewModel.State.HideAccessibilityModeOptions -> onHideAccessibilityModeOptions()
            else -> Unit
        }
    }

    private fun onBottomSheetSelectAccessibilityMode(it: AccessibilityModeType) {
        viewIntent(ViewIntent.SelectAccessibilityMode(it))
    }

    private fun onHideAccessibilityModeOptions() {
        viewIntent(ViewIntent.HideAvailableAccessibilityModesInGratuity)
    }

    private fun onShowAccessibilityModeOptions() {
        viewIntent(ViewIntent.ShowAvailableAccessibilityModes)
    }

    private fun onTipAmountEntered(state: TippingViewModel.State.TipAmountEntered) {
        viewIntent(ViewIntent.SelectGratuity(state.gratuity, state.type, state.isPreset))
    }

    private fun onTipCancelled() {
        viewIntent(ViewIntent.Cancel)
    }

    /**
     * The companion implements a no-argument function type, so it can be passed wherever a
     * fragment-producing lambda is expected.
     */
    companion object Factory : () -> InAppTippingFragment {
        override fun invoke(): InAppTippingFragment {
            return InAppTippingFragment()
        }
    }
}
