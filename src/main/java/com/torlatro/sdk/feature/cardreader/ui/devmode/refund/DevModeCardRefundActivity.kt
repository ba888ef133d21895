/*
 * Drives a dev-mode refund screen by observing a view model shared at activity scope and turning
 * each state into a child-fragment swap or an end of the SDK flow. onViewCreated sets up the
 * toolbar, attaches the observer to the view lifecycle and only then calls onStart, so states
 * emitted at start reach this screen. Selection and Loading replace the content of the child
 * container, while the Completed and Invalid states call finish on sdkViewModel.
 */
package com.torlatro.sdk.feature.cardreader.ui.devmode.refund

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.core.devmode.DevModeLoadingFragment
import com.torlatro.sdk.feature.cardreader.ui.CardAction
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.refunds.RefundResult
import com.torlatro.sdk.ui.TorlatroFragment

internal class DevModeCardRefundActivity : TorlatroFragment() {

    /**
     * Resolved lazily, so the type check throws only on first access. That first access happens
     * when the view model factory below first runs.
     */
    private val action: CardAction.CardRefund by lazy {
        (sdkViewModel.action as? CardAction.CardRefund)
            ?: throw IllegalArgumentException("The Action must be of type CardRefund")
    }

    /**
     * Scoped to the activity so that the selection fragment gets this same instance. The factory
     * is only used when no instance exists yet.
     */
    private val viewModel: DevModeCardRefundViewModel by activityViewModels { DevModeCardRefundViewModel.Factory(action) }

    /**
     * Holds the simple class name of the last fragment whose replace was committed. It is set in
     * runOnCommit, so an aborted transaction leaves it unchanged.
     */
    private var lastTag: String? = null
    private val observer = Observer<DevModeCardRefundState> { setDevModeState(it) }

    private fun navigateTo(fragment: Fragment) {
        // A repeated state, such as two Loading emissions in a row, does not rebuild the fragment
        // already shown.
        if (lastTag == fragment.javaClass.simpleName) return
        // The transaction commits synchronously, so lastTag is updated before the next state is
        // handled. It also commits even after the state has been saved.
        childFragmentManager.beginTransaction()
            .disallowAddToBackStack()
            .setReorderingAllowed(true)
            .replace(R.id.dev_mode_container, fragment)
            .runOnCommit { lastTag = fragment.javaClass.simpleName }
            .commitNowAllowingStateLoss()
    }

    private fun onCompleted(it: DevModeCardRefundState.Completed) {
        // The result is stored before finish is called, so it is in place when the flow ends.
        sdkViewModel.prepareResult(RefundResult.Completed(it.payload))
        sdkViewModel.finish()
    }

    private fun onFailed(it: DevModeCardRefundState.Failed) {
        sdkViewModel.finish(RefundResult.Failed(it.reason))
        sdkViewModel.finish()
    }

    private fun onInvalid() {
        sdkViewModel.finish()
    }

    private fun onLoading() {
        navigateTo(DevModeLoadingFragment())
    }

    private fun onStarting() {
        navigateTo(DevModeCardRefundSelectionFragment())
    }

    private fun setDevModeState(state: DevModeCardRefundState?) {
        // Initial and a null state change nothing on screen.
        when (state) {
            is DevModeCardRefundState.Selection -> onStarting()
            is DevModeCardRefundState.Loading -> onLoading()
            is DevModeCardRefundState.Failed -> onFailed(state)
            is DevModeCardRefundState.Completed -> onCompleted(state)
            is DevModeCardRefundState.Invalid -> onInvalid()
            is DevModeCardRefundState.Initial -> Unit
            else -> Unit
        }
    }

    private fun setupToolBar(view: View) {
        view.findViewById<Toolbar>(R.id.dev_mode_toolbar).apply {
            title = getString(R.string.dev_mode_card_refund_title)
            setNavigationOnClickListener { activity?.onBackPressed() }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dev_mode_card_payment_activity, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolBar(view)
        // Using viewLifecycleOwner stops delivery when the view is destroyed, even if the fragment
        // itself survives.
        viewModel.state.observe(viewLifecycleOwner, observer)
        viewModel.onStart()
    }
}
