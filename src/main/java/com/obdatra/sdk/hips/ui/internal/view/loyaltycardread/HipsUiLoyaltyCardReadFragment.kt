/*
 * Runs the loyalty card swipe screen. It reads a request from its arguments, themes the toolbar,
 * status text and Lottie animation, and feeds a Setup request plus cancel clicks into the view
 * model. The view model's state stream drives the status text and animation. Its one-shot events
 * set the activity result and then hand off to the base class back handling. onCreate must run
 * before onViewCreated so the request is set before Setup is published, and the binding only
 * exists between onCreateView and onDestroyView.
 */
package com.obdatra.sdk.hips.ui.internal.view.loyaltycardread

import android.app.Activity
import android.content.Intent
import android.graphics.ColorFilter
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
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieFrameInfo
import com.obdatra.sdk.core.internal.result.ConnectionResult
import com.obdatra.sdk.core.internal.result.HipsUiLoyaltyCardRead
import com.obdatra.sdk.core.internal.result.LoyaltyCardReadResult
import com.obdatra.sdk.hips.ui.R
import com.obdatra.sdk.hips.ui.databinding.FragmentHipsSdkUiLoyaltyCardReadBinding
import com.obdatra.sdk.hips.ui.internal.HipsSdkUi
import com.obdatra.sdk.hips.ui.internal.base.BaseFragment
import com.obdatra.sdk.hips.ui.internal.ext.initToolbar
import com.obdatra.sdk.hips.ui.internal.view.loyaltycardread.HipsUiLoyaltyCardReadInteractor.Event
import com.obdatra.sdk.hips.ui.internal.view.loyaltycardread.HipsUiLoyaltyCardReadInteractor.Request
import com.obdatra.sdk.hips.ui.internal.view.loyaltycardread.HipsUiLoyaltyCardReadInteractor.Request.CancelPress
import com.obdatra.sdk.hips.ui.internal.view.loyaltycardread.HipsUiLoyaltyCardReadInteractor.State
import com.jakewharton.rxbinding4.view.clicks
import io.reactivex.rxjava3.core.Observable

internal class HipsUiLoyaltyCardReadFragment : BaseFragment() {

    /**
     * Set in onCreate from the arguments bundle; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var hipsUiLoyaltyCardReadRequest: HipsUiLoyaltyCardRead.Request

    /**
     * Nullable so the view tree can be released in onDestroyView; every `binding!!` below assumes
     * a live view.
     */
    private var binding: FragmentHipsSdkUiLoyaltyCardReadBinding? = null
    private val viewModelFactory by lazy {
        HipsSdkUi.instance.viewModelFactory
    }
    /**
     * Created lazily on first use in onViewCreated and scoped to this fragment, so it outlives
     * view recreation.
     */
    private val viewModel by lazy {
        ViewModelProvider(
            this,
            viewModelFactory,
        ).get(HipsUiLoyaltyCardReadViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The caller must put a Request under this key; if the arguments or the key are missing,
        // the cast of null to a non-null type throws.
        hipsUiLoyaltyCardReadRequest =
            arguments?.get("com.obdatra.sdk.hips.ui.internal:request") as HipsUiLoyaltyCardRead.Request
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentHipsSdkUiLoyaltyCardReadBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference after the view is gone keeps the fragment from holding the old
        // view tree.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The toolbar gets no back arrow; the cancel button is the user's way out.
        initToolbar(binding!!.hipsSdkLoyaltyCardReadToolbar.root, backEnabled = false)
        applyTheme()
        bindCancelButton()

        // Setup is published on every view creation, after the cancel clicks are bound, so a
        // recreated view sends Setup to the same view model again.
        viewModel.addObserver(Observable.just(Request.Setup(hipsUiLoyaltyCardReadRequest)))
        // Observing with viewLifecycleOwner stops callbacks once the view is destroyed, so
        // renderState never runs while binding is null.
        viewModel.getObserveState().observe(viewLifecycleOwner) { state ->
            renderState(state)
        }

        viewModel.getObserveEvent().observe(viewLifecycleOwner) { event ->
            handleEvent(event)
        }
    }

    /**
     * Back presses routed here are ignored; leaving goes through handleEvent, which calls the base
     * implementation directly.
     */
    override fun onBackPressCallback() {
        // Nothing to do
    }

    private fun bindCancelButton() {
        // Each click emits Unit, which is mapped to the CancelPress request.
        val observable = binding!!.hipsSdkLoyaltyCardReadToolbar.hipsSdkCancelBtn.clicks().map(::toCancelRequest)
        viewModel.addObserver(observable)
    }

    private fun renderState(state: State?) {
        state?.let {
            logger.log("HipsUiLoyaltyCardReadFragment", "State: $state")

            val tempSwipeResultState = state.loyaltyCardReadResultState
            // Only the listed result types touch the view; any other type leaves the text and
            // animation as they were.
            when (tempSwipeResultState) {
                is LoyaltyCardReadResult.OnConnectionResult -> {
                    when (val connectionResult = tempSwipeResultState.connectionResult) {
                        is ConnectionResult.Connecting -> {
                            binding!!.hipsSdkLoyaltyCardReadStatus.text = getString(R.string.hips_sdk_ui_connecting)
                        }

                        is ConnectionResult.Connected -> {
                            binding!!.hipsSdkLoyaltyCardReadStatus.text = getString(R.string.hips_sdk_ui_swipe_card)
                        }

                        else -> {
                            // Any connection result other than Connecting or Connected clears the
                            // status text.
                            binding!!.hipsSdkLoyaltyCardReadStatus.text = ""
                        }
                    }
                }

                is LoyaltyCardReadResult.SwipeInProgress -> {
                    // This only starts the animation; the status text keeps its last value, for
                    // example the swipe prompt.
                    binding!!.hipsSdkLoyaltyCardReadAnimation.playAnimation()
                }

                is LoyaltyCardReadResult.SwipeSuccess -> {
                    binding!!.hipsSdkLoyaltyCardReadStatus.text = getString(R.string.hips_sdk_ui_swipe_card_success)
                }

                is LoyaltyCardReadResult.SwipeAttemptFailed -> {
                    binding!!.hipsSdkLoyaltyCardReadStatus.text =
                        getString(R.string.hips_core_card_read_error_please_try_again)
                }

                is LoyaltyCardReadResult.Failure -> {
                    // The decline code and message are joined with one space, so code X with
                    // message Y shows "X Y".
                    val errorMessage = String.format(
                        "%s %s",
                        tempSwipeResultState.hipsException.hipsDeclineErrorCode,
                        tempSwipeResultState.hipsException.errorMessage,
                    )
                    binding!!.hipsSdkLoyaltyCardReadStatus.text = errorMessage
                }

                else -> {
                    // do nothing
                }
            }
        }
    }

    private fun handleEvent(event: Event?) {
        event?.let {
            when (it) {
                is Event.OnCompleted -> {
                    // Success and failure both report RESULT_OK; the caller tells them apart by
                    // the type of the extra stored under the result key.
                    requireActivity().setResult(
                        Activity.RESULT_OK,
                        Intent().apply { putExtras(bundleOf("com.obdatra.sdk.hips.ui.internal:result" to it.magSwipeResult)) },
                    )
                    super.onBackPressCallback()
                }

                is Event.OnCompletedWithFailure -> {
                    requireActivity().setResult(
                        Activity.RESULT_OK,
                        Intent().apply { putExtras(bundleOf("com.obdatra.sdk.hips.ui.internal:result" to it.magSwipeFailure)) },
                    )
                    super.onBackPressCallback()
                }

                is Event.HandleCancelPayment -> {
                    // Cancel sets RESULT_CANCELED with no data Intent.
                    requireActivity().setResult(Activity.RESULT_CANCELED)
                    super.onBackPressCallback()
                }

                else -> {
                    // do nothing
                }
            }
        }
    }

    /**
     * Used as a Lottie value callback in applyTheme; the frame info is ignored and the color is
     * read from themeOptions each time it is called.
     */
    @Suppress("UNUSED")
    private fun createFillColorFilter(@Suppress("UNUSED_PARAMETER") frameInfo: LottieFrameInfo<ColorFilter>) =
        PorterDuffColorFilter(themeOptions.backgroundColor, PorterDuff.Mode.SRC_ATOP)

    @Suppress("UNUSED")
    private fun createStrokeColorFilter(@Suppress("UNUSED_PARAMETER") frameInfo: LottieFrameInfo<ColorFilter>) =
        PorterDuffColorFilter(themeOptions.paymentStatusProgressColor, PorterDuff.Mode.SRC_ATOP)

    private fun applyTheme() {
        requireActivity().window.statusBarColor = themeOptions.toolbarColor
        // A light toolbar color, such as white with luminance 1.0, is above 0.5 and asks for dark
        // status bar icons; black, with luminance 0, keeps light icons.
        ViewCompat.getWindowInsetsController(requireActivity().window.decorView)
            ?.isAppearanceLightStatusBars = ColorUtils.calculateLuminance(themeOptions.toolbarColor) > 0.5

        binding!!.hipsSdkLoyaltyCardReadToolbar.root.setBackgroundColor(themeOptions.toolbarColor)
        binding!!.hipsSdkLoyaltyCardReadToolbar.hipsSdkCancelBtn.setTextColor(themeOptions.toolbarTextColor)
        binding!!.hipsSdkLoyaltyCardReadToolbar.hipsSdkLogo.setImageDrawable(themeOptions.toolbarLogoDrawable)

        binding!!.hipsSdkLoyaltyCardReadContent.setBackgroundColor(themeOptions.backgroundColor)
        binding!!.hipsSdkLoyaltyCardReadStatus.setTextColor(themeOptions.paymentStatusTextColor)

        // "**" matches any layer depth, so every "Fill 1" shape takes the background color, and
        // every "Stroke 1" shape below takes the progress color.
        binding!!.hipsSdkLoyaltyCardReadAnimation.addValueCallback(
            KeyPath("**", "Fill 1"),
            LottieProperty.COLOR_FILTER,
            ::createFillColorFilter,
        )
        binding!!.hipsSdkLoyaltyCardReadAnimation.addValueCallback(
            KeyPath("**", "Stroke 1"),
            LottieProperty.COLOR_FILTER,
            ::createStrokeColorFilter,
        )
    }

    /**
     * The Unit from clicks carries no data, so every click becomes the same CancelPress request.
     */
    private fun toCancelRequest(@Suppress("UNUSED_PARAMETER") t: Unit): Request = CancelPress

    companion object
}
