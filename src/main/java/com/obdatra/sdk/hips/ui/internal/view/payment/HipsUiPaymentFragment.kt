/*
 * Runs a payment screen that takes a transaction request from its arguments, passes it once to its
 * view model as a Setup request, and turns keypad, pay and cancel taps into request streams for
 * the same view model. The view model answers through a state stream, drawn by renderState, and an
 * event stream, handled by handleEvent. Theme options colour the toolbar, status bar, texts and
 * progress spinner when the view is created. The view binding exists only between onCreateView and
 * onDestroyView. Completion, failure and cancel events set the activity result and leave through
 * the base class back-press handler.
 */
package com.obdatra.sdk.hips.ui.internal.view.payment

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.ColorUtils
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.obdatra.sdk.core.internal.ext.toMoney
import com.obdatra.sdk.core.internal.model.Money
import com.obdatra.sdk.core.internal.result.HipsUiTransaction
import com.obdatra.sdk.core.internal.result.PaymentResult
import com.obdatra.sdk.hips.ui.R
import com.obdatra.sdk.hips.ui.databinding.FragmentHipsSdkUiPaymentBinding
import com.obdatra.sdk.hips.ui.internal.HipsSdkUi
import com.obdatra.sdk.hips.ui.internal.base.BaseFragment
import com.obdatra.sdk.hips.ui.internal.base.ViewModelFactory
import com.obdatra.sdk.hips.ui.internal.ext.initToolbar
import com.obdatra.sdk.hips.ui.internal.view.payment.HipsUiPaymentInteractor.Request
import com.jakewharton.rxbinding4.view.clicks
import com.jakewharton.rxbinding4.view.longClicks
import io.reactivex.rxjava3.core.Observable

internal class HipsUiPaymentFragment : BaseFragment() {

    /**
     * Set in onCreate from the fragment arguments, so the fragment must be created with this
     * request under the key read there; a missing or wrongly typed value makes the cast throw.
     */
    private lateinit var hipsUiTransactionRequest: HipsUiTransaction.Request
    /**
     * Non-null only between onCreateView and onDestroyView; every binding!! use elsewhere throws
     * if reached outside that window.
     */
    private var binding: FragmentHipsSdkUiPaymentBinding? = null
    /**
     * Last reference written into the description field, kept so renderState replaces the text
     * only when the reference in state changes; cleared with the binding so a new view gets the
     * reference written again.
     */
    private var renderedReference: CharSequence? = null

    /**
     * Taken lazily from the HipsSdkUi singleton, so that instance must be ready before the view
     * model is first read.
     */
    private val viewModelFactory: ViewModelFactory by lazy {
        HipsSdkUi.instance.viewModelFactory
    }

    /**
     * Scoped to this fragment through ViewModelProvider, so the same view model is returned for
     * the fragment across view recreation.
     */
    private val viewModel: HipsUiPaymentViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(HipsUiPaymentViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        hipsUiTransactionRequest =
            arguments?.get("com.obdatra.sdk.hips.ui.internal:request") as HipsUiTransaction.Request
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentHipsSdkUiPaymentBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the views so the fragment holds no reference to a destroyed hierarchy;
        // renderedReference is cleared for the same view lifetime.
        binding = null
        renderedReference = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initToolbar(binding!!.hipsPaymentToolbar.root, backEnabled = false)

        // Skipped when state is being restored, so a recreated view does not send a second Setup
        // for the same request.
        if (savedInstanceState == null) {
            viewModel.addObserver(
                Observable.just(Request.Setup(hipsUiTransactionRequest))
            )
        }

        // Also subscribes renderState and handleEvent, so state is only drawn after the view
        // exists.
        bindKeyboardClicks()

        // The keypad sheet starts hidden; only a ShowKeyboard event expands it.
        BottomSheetBehavior.from(binding!!.hipsPaymentKeyboard.root)
            .setState(BottomSheetBehavior.STATE_HIDDEN)

        requireActivity().window.statusBarColor = themeOptions.toolbarColor

        // Light status bars mean dark icons, chosen when the toolbar colour is bright: white has
        // luminance 1.0, so icons turn dark, and black has 0.0, so they stay light.
        ViewCompat.getWindowInsetsController(requireActivity().window.decorView)?.let {
            it.isAppearanceLightStatusBars =
                ColorUtils.calculateLuminance(themeOptions.toolbarColor) > 0.5
        }

        binding!!.apply {
            hipsPaymentToolbar.root.setBackgroundColor(
                themeOptions.toolbarColor
            )

            hipsPaymentToolbar.hipsSdkCancelBtn.setTextColor(
                themeOptions.toolbarTextColor
            )

            hipsPaymentToolbar.hipsSdkLogo.setImageDrawable(
                themeOptions.toolbarLogoDrawable
            )

            hipsSdkPaymentContent.setBackgroundColor(themeOptions.backgroundColor)

            hipsPaymentStatus.setTextColor(themeOptions.paymentStatusTextColor)

            hipsPaymentSummary.setTextColor(
                themeOptions.paymentSummaryTextColor
            )

            hipsSdkLog.setTextColor(themeOptions.paymentStatusDebugLogTextColor)

            // MULTIPLY tints the indeterminate spinner with the theme colour instead of replacing
            // its shape.
            hipsPaymentProgress.indeterminateDrawable.setColorFilter(
                PorterDuffColorFilter(
                    themeOptions.paymentStatusProgressColor,
                    PorterDuff.Mode.MULTIPLY
                )
            )
        }
    }

    /**
     * Maps each button stream to a fixed request and composes it with the base class
     * bindToLifecycle transformer before handing them all to the view model in one call.
     */
    private fun bindKeyboardClicks() {
        val digit1Clicks =
            binding!!.hipsPaymentKeyboard.demoDigit1.clicks().compose(bindToLifecycle())
                .map { Request.Add(Money(1)) }
        val digit2Clicks =
            binding!!.hipsPaymentKeyboard.demoDigit2.clicks().compose(bindToLifecycle())
                .map { Request.Add(Money(2)) }
        val digit3Clicks =
            binding!!.hipsPaymentKeyboard.demoDigit3.clicks().compose(bindToLifecycle())
                .map { Request.Add(Money(3)) }
        val digit4Clicks =
            binding!!.hipsPaymentKeyboard.demoDigit4.clicks().compose(bindToLifecycle())
                .map { Request.Add(Money(4)) }
        val digit5Clicks =
            binding!!.hipsPaymentKeyboard.demoDigit5.clicks().compose(bindToLifecycle())
                .map { Request.Add(Money(5)) }
        val digit6Clicks =
            binding!!.hipsPaymentKeyboard.demoDigit6.clicks().compose(bindToLifecycle())
                .map { Request.Add(Money(6)) }
        val digit7Clicks =
            binding!!.hipsPaymentKeyboard.demoDigit7.clicks().compose(bindToLifecycle())
                .map { Request.Add(Money(7)) }
        val digit8Clicks =
            binding!!.hipsPaymentKeyboard.demoDigit8.clicks().compose(bindToLifecycle())
                .map { Request.Add(Money(8)) }
        val digit9Clicks =
            binding!!.hipsPaymentKeyboard.demoDigit9.clicks().compose(bindToLifecycle())
                .map { Request.Add(Money(9)) }
        // The "00" key sends Add(Money(100)) and the "0" key sends Add(Money(10)), while keys 1 to
        // 9 send their own digit value; the interactor decides how these values change the total.
        val doubleZeroClicks =
            binding!!.hipsPaymentKeyboard.demoDigit00.clicks().compose(bindToLifecycle())
                .map { Request.Add(Money(100)) }
        val digit0Clicks =
            binding!!.hipsPaymentKeyboard.demoDigit0.clicks().compose(bindToLifecycle())
                .map { Request.Add(Money(10)) }
        val deleteClicks =
            binding!!.hipsPaymentKeyboard.demoDigitDel.clicks().compose(bindToLifecycle())
                .map { Request.Delete }
        // A long press on the delete key resets the amount
        val resetClicks = binding!!.hipsPaymentKeyboard.demoDigitDel.longClicks()
            .compose(bindToLifecycle()).map { Request.Reset }

        // Reads the description at tap time and trims it, so "  Table 4 " is sent as "Table 4".
        val paymentClicks = binding!!.hipsPaymentKeyboard.hipsSdkPaymentBtn.clicks()
            .compose(bindToLifecycle()).map {
                Request.StartPaymentPressed(
                    binding!!.hipsPaymentKeyboard.demoDescription.text.trim().toString()
                )
            }

        val cancelClicks = binding!!.hipsPaymentToolbar.hipsSdkCancelBtn.clicks()
            .compose(bindToLifecycle()).map { Request.CancelPress }

        viewModel.addObserver(
            digit1Clicks,
            digit2Clicks,
            digit3Clicks,
            digit4Clicks,
            digit5Clicks,
            digit6Clicks,
            digit7Clicks,
            digit8Clicks,
            digit9Clicks,
            doubleZeroClicks,
            digit0Clicks,
            deleteClicks,
            resetClicks,
            paymentClicks,
            cancelClicks
        )
        // Observed with viewLifecycleOwner, so LiveData stops calling these after the view is
        // destroyed and they never reach a null binding.
        viewModel.observeState.observe(viewLifecycleOwner, ::renderState)
        viewModel.observeEvent.observe(viewLifecycleOwner, ::handleEvent)
    }

    /**
     * Back presses are ignored here; the screen is left only through the cancel event or a
     * finished or failed transaction.
     */
    override fun onBackPressCallback() {
        // no-op
    }

    private fun renderState(state: HipsUiPaymentInteractor.State) {
        // Logs every full state, which helps when a field does not match what was expected.
        logger.log("HipsUiPaymentFragment", "onRender: $state")

        binding!!.hipsSdkLog.text = state.log

        // Shows the currency symbol, a space, then the total in cents formatted by toMoney.
        binding!!.hipsPaymentKeyboard.demoAmount.text =
            "${state.currency.symbol} ${state.totalAmountInCents.toMoney()}"

        // The field is replaced with the reference held in state only when that reference changes,
        // so text the user typed is kept across other renders.
        if (renderedReference == null || renderedReference != state.hipsPaymentRequest.reference) {
            renderedReference = state.hipsPaymentRequest.reference
            binding!!.hipsPaymentKeyboard.demoDescription.setText(
                state.hipsPaymentRequest.reference
            )
        }

        // The summary shows the same formatted total inside the charging-amount string; it stays
        // hidden until OnPaymentStarted makes it visible.
        binding!!.hipsPaymentSummary.text =
            getString(R.string.hips_sdk_ui_charging_amount, state.totalAmountInCents.toMoney())

        binding!!.hipsPaymentToolbar.hipsSdkCancelBtn.apply {
            // GONE rather than INVISIBLE, so the cancel button takes no toolbar space while
            // disabled.
            visibility = if (state.isCancelBtnEnabled) View.VISIBLE else View.GONE
        }

        binding!!.hipsPaymentStatus.apply {
            // Result types not listed fall to the empty branch and leave the previous status text
            // in place.
            when (state.paymentResult) {
                is PaymentResult.TipFlowStart -> {
                    text = getString(R.string.hips_sdk_ui_adding_tip)
                }

                is PaymentResult.TipFlowComplete -> {
                    text = getString(R.string.hips_sdk_ui_tip_flow_complete)
                }

                is PaymentResult.StartContactlessTransaction -> {
                    text = getString(R.string.hips_sdk_ui_contactless_transaction_in_progress)
                }

                is PaymentResult.StartChipTransaction -> {
                    text = getString(R.string.hips_sdk_ui_chip_transaction_in_progress)
                }

                is PaymentResult.StartSwipeTransaction -> {
                    text = getString(R.string.hips_sdk_ui_swipe_transaction_in_progress)
                }

                is PaymentResult.InsertOrSwipe -> {
                    text = getString(R.string.hips_sdk_ui_insert_or_swipe)
                }

                is PaymentResult.InsertCard -> {
                    text = getString(R.string.hips_sdk_ui_insert_card)
                }

                is PaymentResult.SwipeCard -> {
                    text = getString(R.string.hips_sdk_ui_swipe_card)
                }

                is PaymentResult.ContactingAcquirer -> {
                    text = getString(R.string.hips_sdk_ui_contacting_acquirer)
                }

                is PaymentResult.ProcessingAuthentication -> {
                    text = getString(R.string.hips_sdk_ui_processing_authorizing)
                }

                is PaymentResult.ScaStepUpRequired -> {
                    text = getString(R.string.hips_sdk_ui_sca_step_up_required)
                }

                is PaymentResult.PaymentTransaction -> {
                    // A completed transaction reads approved or declined from the nested
                    // transactionApproved flag.
                    text = if (
                        state.paymentResult
                        .result
                        .hipsTransactionResult
                        .transactionApproved
                    ) {
                        getString(R.string.hips_sdk_ui_transaction_approved)
                    } else {
                        getString(R.string.hips_sdk_ui_transaction_declined)
                    }
                }

                else -> {
                }
            }
        }

        // Runs after the when block, so a cancelled transaction overrides whatever status text
        // that block set.
        if (state.isTransactionCancelled) {
            binding!!.hipsPaymentStatus.text = getString(R.string.hips_sdk_ui_transaction_cancelled)
        }

        // A connection error or a payment error makes the pay button usable again with its
        // original label, so the user can retry.
        if (state.connectionError != null) {
            binding!!.hipsPaymentKeyboard.hipsSdkPaymentBtn.apply {
                isEnabled = true
                text = getString(R.string.hips_sdk_ui_pay)
            }
        }

        if (state.paymentError != null) {
            binding!!.hipsPaymentKeyboard.hipsSdkPaymentBtn.apply {
                isEnabled = true
                text = getString(R.string.hips_sdk_ui_pay)
            }
        }
    }

    /**
     * Events are one-off actions, handled separately from state, which is redrawn whole on each
     * emission.
     */
    private fun handleEvent(event: HipsUiPaymentInteractor.Event) {
        logger.log("HipsUiPaymentFragment", "onEvent: $event")

        when (event) {
            is HipsUiPaymentInteractor.Event.OnConnectionFailure -> {
                // The spinner is set INVISIBLE rather than GONE on failure, approval and decline,
                // keeping its space in the layout.
                binding!!.hipsPaymentProgress.visibility = View.INVISIBLE
            }
            is HipsUiPaymentInteractor.Event.OnPaymentStarted -> {
                binding!!.hipsPaymentSummary.visibility = View.VISIBLE
            }
            is HipsUiPaymentInteractor.Event.OnPaymentApproved -> {
                binding!!.hipsPaymentProgress.visibility = View.INVISIBLE
            }
            is HipsUiPaymentInteractor.Event.OnPaymentDeclined -> {
                binding!!.hipsPaymentProgress.visibility = View.INVISIBLE
            }
            is HipsUiPaymentInteractor.Event.HandleCancelPayment -> {
                // Cancelling sets RESULT_CANCELED with no data before leaving.
                requireActivity().apply {
                    setResult(Activity.RESULT_CANCELED)
                }

                super.onBackPressCallback()
            }
            is HipsUiPaymentInteractor.Event.ShowKeyboard -> {
                BottomSheetBehavior.from(binding!!.hipsPaymentKeyboard.root)
                    .setState(BottomSheetBehavior.STATE_EXPANDED)
            }
            is HipsUiPaymentInteractor.Event.HideKeyboard -> {
                BottomSheetBehavior.from(binding!!.hipsPaymentKeyboard.root)
                    .setState(BottomSheetBehavior.STATE_HIDDEN)
            }
            is HipsUiPaymentInteractor.Event.OnTransactionCompleted -> {
                requireActivity().apply {
                    // The transaction result goes back under the same key the request used, with
                    // an internal:result suffix.
                    setResult(
                        Activity.RESULT_OK,
                        Intent().apply {
                            putExtras(
                                bundleOf(
                                    "com.obdatra.sdk.hips.ui.internal:result" to event.transactionResult
                                )
                            )
                        }
                    )
                }

                super.onBackPressCallback()
            }
            is HipsUiPaymentInteractor.Event.OnTransactionFailed -> {
                requireActivity().apply {
                    // A failure also returns RESULT_OK under the same key, so the caller must tell
                    // success from failure by the type of the value stored there.
                    setResult(
                        Activity.RESULT_OK,
                        Intent().apply {
                            putExtras(
                                bundleOf(
                                    "com.obdatra.sdk.hips.ui.internal:result" to event.transactionFailure
                                )
                            )
                        }
                    )
                }

                super.onBackPressCallback()
            }
            else -> {}
        }
    }

    companion object
}
