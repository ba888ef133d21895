/*
 * Drives a non-payment magnetic-stripe swipe screen. It reads a HipsUiNonPayment.Request from its
 * arguments, then, once the view exists, hands the view model one Setup request plus a stream of
 * cancel-button presses. The view model answers through two streams bound to the view lifecycle.
 * render turns states into status text or a Lottie animation, and onEvent turns one-shot events
 * into an activity result before leaving. onCreate must fill the lateinit request before
 * onViewCreated sends Setup.
 */
package com.obdatra.sdk.hips.ui.internal.view.nonpayment.magswipe

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.airbnb.lottie.LottieAnimationView
import com.obdatra.sdk.core.internal.result.ConnectionResult
import com.obdatra.sdk.core.internal.result.HipsUiNonPayment
import com.obdatra.sdk.core.internal.result.NonPaymenMagSwipeResult
import com.obdatra.sdk.hips.ui.R
import com.obdatra.sdk.hips.ui.internal.HipsSdkUi
import com.obdatra.sdk.hips.ui.internal.base.BaseFragment
import com.obdatra.sdk.hips.ui.internal.base.ViewModelFactory
import com.obdatra.sdk.hips.ui.internal.ext.initToolbar
import com.jakewharton.rxbinding3.view.clicks
import io.reactivex.Observable

internal class HipsUiNonPaymentMagSwipeFragment : BaseFragment() {
    /**
     * Left empty, so anything that routes back presses here does nothing. The screen leaves only
     * when onEvent calls the base implementation.
     */
    override fun onBackPressCallback() {
        // Do nothing
    }

    private val viewModelFactoryLazy: ViewModelFactory by lazy { HipsSdkUi.instance.viewModelFactory }
    /**
     * Scoped to this fragment, so the same view model and its interactor survive view recreation
     * while the fragment lives.
     */
    private val viewModelLazy by lazy { ViewModelProvider(this, viewModelFactoryLazy)[HipsUiNonPaymentMagSwipeViewModel::class.java] }
    private lateinit var hipsUiNonPaymentRequest: HipsUiNonPayment.Request
    private fun render(state: HipsUiNonPaymentMagSwipeInteractor.State) {
        logger.log("HipsUiNonPaymentMagSwipeFragment", "State: $state")
        // Each branch changes only the part of the screen its result touches, and everything else
        // keeps its last value. For example, SwipeInProgress starts the animation but leaves the
        // "swipe card" text in place.
        when (val result = state.nonPaymentMagSwipeResultState) {
            is NonPaymenMagSwipeResult.OnConnectionResult -> {
                when (result.connectionResult){
                    is ConnectionResult.Connecting -> requireView().findViewById<TextView>(R.id.hipsSdkNonPaymentMagSwipeStatus).text = getString(R.string.hips_sdk_ui_connecting)
                    is ConnectionResult.Connected -> requireView().findViewById<TextView>(R.id.hipsSdkNonPaymentMagSwipeStatus).text = getString(R.string.hips_sdk_ui_swipe_card)
                    else -> requireView().findViewById<TextView>(R.id.hipsSdkNonPaymentMagSwipeStatus).text = ""
                }
            }
            is NonPaymenMagSwipeResult.SwipeInProgress -> {
                requireView().findViewById<LottieAnimationView>(R.id.hipsSdkNonPaymentMagSwipeAnimation).playAnimation()
            }
            is NonPaymenMagSwipeResult.SwipeSuccess -> {
                requireView().findViewById<TextView>(R.id.hipsSdkNonPaymentMagSwipeStatus).text = getString(R.string.hips_sdk_ui_swipe_card_success)
            }
            is NonPaymenMagSwipeResult.SwipeAttemptFailed -> {
                requireView().findViewById<TextView>(R.id.hipsSdkNonPaymentMagSwipeStatus).text = getString(R.string.hips_core_card_read_error_please_try_again)
            }
            is NonPaymenMagSwipeResult.Failure -> {
                val hipsException = result.hipsException
                // Shows the decline code, one space, then the message.
                requireView().findViewById<TextView>(R.id.hipsSdkNonPaymentMagSwipeStatus).text = "${hipsException.hipsDeclineErrorCode} ${hipsException.errorMessage}"
            }
        }
    }

    private fun onEvent(event: HipsUiNonPaymentMagSwipeInteractor.Event) {
        when (event) {
            is HipsUiNonPaymentMagSwipeInteractor.Event.OnCompleted -> {
                requireActivity().apply {
                    // Success and failure both finish with RESULT_OK, so the caller tells them
                    // apart by the object stored under the result key.
                    setResult(Activity.RESULT_OK, Intent().apply { putExtras(bundleOf("com.obdatra.sdk.hips.ui.internal:result" to event.magSwipeResult)) })
                }
                // Calls the base version directly, because this class's own override does nothing.
                super.onBackPressCallback()
            }
            is HipsUiNonPaymentMagSwipeInteractor.Event.OnCompletedWithFailure -> {
                requireActivity().apply {
                    setResult(Activity.RESULT_OK, Intent().apply { putExtras(bundleOf("com.obdatra.sdk.hips.ui.internal:result" to event.magSwipeFailure)) })
                }
                super.onBackPressCallback()
            }
            is HipsUiNonPaymentMagSwipeInteractor.Event.HandleCancelPayment -> {
                // Cancel sets RESULT_CANCELED with no data Intent.
                requireActivity().setResult(Activity.RESULT_CANCELED)
                super.onBackPressCallback()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast targets a non-null type, so a fragment created without this argument throws
        // here.
        hipsUiNonPaymentRequest = arguments?.get("com.obdatra.sdk.hips.ui.internal:request") as HipsUiNonPayment.Request
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_hips_sdk_ui_non_payment_mag_swipe, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initToolbar(requireView().findViewById<Toolbar>(R.id.hipsSdkNonPaymentMagSwipeToolbar), showBackButton = false)
        val hipsCancelObserver: Observable<HipsUiNonPaymentMagSwipeInteractor.Request> =
            requireView().findViewById<TextView>(R.id.hipsSdkCancelBtn).clicks().map {
                HipsUiNonPaymentMagSwipeInteractor.Request.CancelPress
            }
        // Every run of onViewCreated publishes a new click stream and a new Setup request, so a
        // recreated view sends Setup again.
        viewModel.addObserver(hipsCancelObserver)
        viewModel.addObserver(
            Observable.just(
                HipsUiNonPaymentMagSwipeInteractor.Request.Setup(hipsUiNonPaymentRequest)
            )
        )
        viewModel.observeState.observe(viewLifecycleOwner) {
            // Null states are skipped rather than rendered.
            it?.let { state -> render(state) }
        }
        viewModel.observeEvent.observe(viewLifecycleOwner) {
            it?.let { event -> onEvent(event) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private val viewModel: HipsUiNonPaymentMagSwipeViewModel
        get() = viewModelLazy

    companion object
}
