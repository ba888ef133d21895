/*
 * Shows a progress screen while an SDK transaction request is processed, then hands the outcome
 * back to the hosting activity. onCreate reads the request from the arguments, and onViewCreated
 * wraps it as a Setup request and publishes it to the view model. The view model's one-shot events
 * then drive handleEvent, which sets the payload as the activity result and calls the base
 * back-press handling. States are only logged, and onCreate must run before onViewCreated because
 * the lateinit request is read there.
 */
package com.obdatra.sdk.hips.ui.internal.view.inprogress

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.obdatra.sdk.core.internal.result.HipsUiTransaction
import com.obdatra.sdk.hips.ui.R
import com.obdatra.sdk.hips.ui.internal.HipsSdkUi
import com.obdatra.sdk.hips.ui.internal.base.BaseFragment
import com.obdatra.sdk.hips.ui.internal.base.ViewModelFactory
import io.reactivex.rxjava3.core.Observable

internal class HipsUiInProgressFragment : BaseFragment() {

    /**
     * Resolved lazily from the SDK singleton, so HipsSdkUi.instance must be set up before the view
     * model is first read.
     */
    private val viewModelFactory: ViewModelFactory by lazy { HipsSdkUi.instance.viewModelFactory }
    /**
     * Scoped to this fragment, so the same view model instance is returned across the fragment's
     * configuration changes.
     */
    private val viewModel: HipsUiInProgressViewModel
        by lazy { ViewModelProvider(this, viewModelFactory)[HipsUiInProgressViewModel::class.java] }

    private lateinit var hipsUiTransaction: HipsUiTransaction.Request

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // The arguments must contain a HipsUiTransaction.Request under CHECKOUT_UI_REQUEST, and a
        // missing bundle or entry makes this cast throw.
        hipsUiTransaction = args?.get(CHECKOUT_UI_REQUEST) as HipsUiTransaction.Request
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(
        R.layout.fragment_hips_sdk_ui_in_progress,
        container,
        false,
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs on every view creation, so a recreated view publishes another Setup request
        // for the same transaction.
        val requestObservable = Observable.just(
            HipsUiInProgressInteractor.Request.Setup(
                hipsUiTransaction
            )
        )

        viewModel.addObserver(requestObservable)
        // Observers are bound to the view lifecycle, so they are dropped when the view is
        // destroyed and added again when it is recreated.
        viewModel.observeState.observe(viewLifecycleOwner) { handleState(state = it) }
        viewModel.observeEvent.observe(viewLifecycleOwner) { handleEvent(event = it) }
    }

    /**
     * The empty body ignores back presses routed here while processing runs, and the base handling
     * is reached only from handleEvent once a result is set.
     */
    override fun onBackPressCallback() {
        // do nothing
    }

    /**
     * Every outcome, whether success, failure or an offline batch, is returned with RESULT_OK
     * under the same key, so the caller tells them apart by the payload's type.
     */
    private fun handleEvent(event: HipsUiInProgressInteractor.Event?) {
        event?.let {
            when (it) {
                is HipsUiInProgressInteractor.Event.OnCompleted -> {
                    val activity = requireActivity()
                    val bundle = bundleOf(
                        CHECKOUT_UI_RESULT to it.transactionResult,
                    )
                    val intent = Intent()
                    intent.putExtras(bundle)
                    activity.setResult(Activity.RESULT_OK, intent)

                    super.onBackPressCallback()
                }
                is HipsUiInProgressInteractor.Event.OnCompletedWithFailure -> {
                    val activity = requireActivity()
                    val bundle = bundleOf(
                        CHECKOUT_UI_RESULT to it.transactionFailure,
                    )
                    val intent = Intent()
                    intent.putExtras(bundle)
                    activity.setResult(Activity.RESULT_OK, intent)

                    super.onBackPressCallback()
                }
                is HipsUiInProgressInteractor.Event.OnOfflineBatchCompleted -> {
                    val activity = requireActivity()
                    val bundle = bundleOf(
                        CHECKOUT_UI_RESULT to it.offlineBatchResult,
                    )
                    val intent = Intent()
                    intent.putExtras(bundle)
                    activity.setResult(Activity.RESULT_OK, intent)

                    super.onBackPressCallback()
                }
                is HipsUiInProgressInteractor.Event.OnOfflineBatchFailure -> {
                    val activity = requireActivity()
                    val bundle = bundleOf(
                        CHECKOUT_UI_RESULT to it.offlineBatchFailure,
                    )
                    val intent = Intent()
                    intent.putExtras(bundle)
                    activity.setResult(Activity.RESULT_OK, intent)

                    super.onBackPressCallback()
                }
            }
        }
    }

    private fun handleState(state: HipsUiInProgressInteractor.State?) {
        state?.run { logger.log(TAG, "State: $state.refundResult") }
    }

    companion object {
        private const val TAG = "HipsUiInProgressFragment"
        private const val CHECKOUT_UI_REQUEST = "com.obdatra.sdk.hips.ui.internal:request"
        private const val CHECKOUT_UI_RESULT = "com.obdatra.sdk.hips.ui.internal:result"
    }
}
