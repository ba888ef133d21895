/*
 * Drives a refund from the refund view model's states without user input. Initial starts the
 * lookup and Loading or Refunding show a single loading child. Ready confirms at once. Success,
 * Failed and Invalid end the flow, with the subclass's result for the first two and none for
 * Invalid. Back presses go to the view model instead of the default handling.
 */
package com.torlatro.sdk.feature.qrc.ui.refund

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.HttpClientFeature
import com.torlatro.sdk.feature.qrc.QrcAction
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.refund.RefundType
import com.torlatro.sdk.ui.TorlatroFragment
import com.torlatro.sdk.ui.TorlatroResult

/**
 * Runs the refund that the flow's QrcAction.QrcRefund asks for, with the HTTP client of the
 * feature that shows it, and ends the flow with the scheme's result. The amount of the action is
 * what is refunded; the action is the merchant's confirmation, so the refund goes ahead as soon as
 * the payment is found.
 */
abstract class QrcRefundContainer : TorlatroFragment() {

    /**
     * This is resolved on first use, by the view model factory or the observer. If the flow's
     * action is not a QrcRefund, that first use throws IllegalArgumentException.
     */
    private val action: QrcAction.QrcRefund by lazy {
        sdkViewModel.action as? QrcAction.QrcRefund
            ?: throw IllegalArgumentException("The Action must be of type QrcRefund")
    }

    /**
     * The refund is always Partial, for the action's amount. An action amount of 1500 gives
     * RefundType.Partial(1500).
     */
    private val refundType: RefundType get() = RefundType.Partial(action.amount)

    /**
     * The factory runs only when the view model is first created for this fragment. The cast
     * throws ClassCastException if the flow's feature is not an HttpClientFeature.
     */
    private val viewModel: QrcRefundViewModel by viewModels {
        QrcRefundViewModel.Factory(
            this,
            action.checkoutId,
            refundType,
            action.type,
            action.paymentReference,
            action.refundReference,
            (sdkViewModel.feature as HttpClientFeature).httpClient,
        )
    }

    /**
     * This is the class name of the child last shown. Loading followed by Refunding therefore
     * keeps the same loading fragment instead of replacing it.
     */
    private var fragmentTag: String? = null

    abstract fun successResult(state: QrcRefundViewModel.State.Success): TorlatroResult

    abstract fun failedResult(state: QrcRefundViewModel.State.Failed): TorlatroResult

    /**
     * Ready calls onConfirmClick straight away because the action already counts as the merchant's
     * confirmation. Each terminal state calls sdkViewModel.finish.
     */
    private val observer = Observer<QrcRefundViewModel.State> { state ->
        when (state) {
            is QrcRefundViewModel.State.Initial ->
                viewModel.onStart(refundType, action.paymentReference, action.refundReference)
            is QrcRefundViewModel.State.Loading,
            is QrcRefundViewModel.State.Refunding,
            -> navigateTo(QrcRefundLoadingFragment())
            is QrcRefundViewModel.State.Ready -> viewModel.onConfirmClick(requireActivity())
            is QrcRefundViewModel.State.Success -> sdkViewModel.finish(successResult(state))
            is QrcRefundViewModel.State.Failed -> sdkViewModel.finish(failedResult(state))
            is QrcRefundViewModel.State.Invalid -> sdkViewModel.finish()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.qrc_payment_container, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer is bound to the view's lifecycle, so it stops with the view and is attached
        // again if the view is recreated.
        viewModel.state.observe(viewLifecycleOwner, observer)
        // The callback lives as long as the view. While it is registered, back presses reach only
        // the view model.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            viewModel.onBackPressed()
        }
    }

    private fun navigateTo(fragment: Fragment) {
        val tag = fragment::class.java.name
        // Showing the same child class twice is skipped, so it is not rebuilt on repeated states.
        if (fragmentTag == tag) return
        fragmentTag = tag
        childFragmentManager.beginTransaction()
            .replace(R.id.qrc_root_container, fragment)
            .commitNowAllowingStateLoss()
    }
}
