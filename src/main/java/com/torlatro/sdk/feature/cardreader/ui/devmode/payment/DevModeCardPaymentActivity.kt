/*
 * Runs the dev-mode card payment inside a fragment. It reads the CardPayment action from the SDK
 * view model and builds an activity-scoped DevModeCardPaymentViewModel from it. It then observes
 * that model's state to swap child screens or end the flow. Selection, Loading and Approved each
 * replace the single child container. Completed and Failed prepare a result and finish, while
 * Invalid finishes with no result. The selection child reaches the same view model through
 * activityViewModels, so its clicks drive the state this fragment observes.
 */
package com.torlatro.sdk.feature.cardreader.ui.devmode.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.core.devmode.DevModeCardPaymentCases
import com.torlatro.sdk.core.devmode.DevModeLoadingFragment
import com.torlatro.sdk.core.devmode.DevModeSelectionFragment
import com.torlatro.sdk.feature.cardreader.ui.CardAction
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentResult
import com.torlatro.sdk.feature.cardreader.ui.payment.toPaymentResult
import com.torlatro.sdk.ui.TorlatroFragment
import com.torlatro.sdk.ui.TorlatroResult

/**
 * The card payment in dev mode: no reader and no backend; the developer picks how the payment
 * ends (paid, cancelled by the customer, a technical error) and the screens play it out.
 */
internal class DevModeCardPaymentActivity : TorlatroFragment() {

    /**
     * Throws on first access when the SDK's action is not a CardPayment. It is first read by the
     * view model factory below.
     */
    private val action: CardAction.CardPayment by lazy {
        (sdkViewModel.action as? CardAction.CardPayment)
            ?: throw IllegalArgumentException("The Action must be of type CardPayment")
    }

    /**
     * Scoped to the activity, so the lookup in SelectionFragment gets this same instance. The
     * factory runs only when no instance exists yet.
     */
    private val viewModel: DevModeCardPaymentViewModel by activityViewModels {
        DevModeCardPaymentViewModel.Factory(action.reference.id, action.amount, action.tippingConfiguration)
    }

    /**
     * Simple class name of the child now shown. It is set only once the replacing transaction has
     * committed.
     */
    private var lastTag: String? = null
    private val observer = Observer<DevModeCardPaymentState> { setDevModeState(it) }

    private fun navigateTo(fragment: Fragment) {
        // Skips the replace when a child of the same class is already shown, so a repeated state
        // such as a second Loading doesn't recreate the screen.
        if (lastTag == fragment.javaClass.simpleName) return
        // The commit runs synchronously, so lastTag is already updated when navigateTo returns.
        // Because it allows state loss, it does not throw after the state has been saved.
        childFragmentManager.beginTransaction()
            .disallowAddToBackStack()
            .setReorderingAllowed(true)
            .replace(R.id.dev_mode_container, fragment)
            .runOnCommit { lastTag = fragment.javaClass.simpleName }
            .commitNowAllowingStateLoss()
    }

    private fun setDevModeState(state: DevModeCardPaymentState?) {
        when (state) {
            is DevModeCardPaymentState.Selection -> navigateTo(SelectionFragment())
            is DevModeCardPaymentState.Loading -> navigateTo(DevModeLoadingFragment())
            is DevModeCardPaymentState.Approved -> {
                val approved = DevModeTransactionApprovedFragment()
                navigateTo(approved)
                approved.updateApprovedViews(state.gratuityAmount)
            }
            is DevModeCardPaymentState.Completed -> {
                sdkViewModel.prepareResult(CardPaymentResult.Completed(state.payload, null))
                sdkViewModel.finish()
            }
            is DevModeCardPaymentState.Failed -> {
                // A result is prepared only when the reason maps to a TorlatroResult. Otherwise
                // the flow finishes with none.
                val result = state.reason.toPaymentResult(null)
                if (result is TorlatroResult) sdkViewModel.prepareResult(result)
                sdkViewModel.finish()
            }
            is DevModeCardPaymentState.Invalid -> sdkViewModel.finish()
            is DevModeCardPaymentState.Initial, null -> Unit
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dev_mode_card_payment_activity, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.dev_mode_toolbar).apply {
            title = getString(R.string.dev_mode_card_payment_title)
            // The toolbar's back arrow goes to the view model instead of finishing this fragment
            // directly.
            setNavigationOnClickListener { viewModel.onBackPressed() }
        }
        viewModel.state.observe(viewLifecycleOwner, observer)
        viewModel.onStart()
    }

    /**
     * The list of ways a dev-mode payment can end.
     */
    internal class SelectionFragment : DevModeSelectionFragment() {
        private val viewModel: DevModeCardPaymentViewModel by activityViewModels()

        override fun showCases() {
            // Without an attached context, no case views are added.
            val context = context ?: return
            // Adds one row per DevModeCardPaymentCases value, in declaration order. Each click
            // passes its case and this context to the shared view model.
            enumValues<DevModeCardPaymentCases>().forEach { case ->
                addCaseView(case) { viewModel.onCaseClicked(case, context) }
            }
        }
    }
}
