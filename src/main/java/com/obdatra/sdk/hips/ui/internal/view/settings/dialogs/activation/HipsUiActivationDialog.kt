/*
 * Drives a dialog that takes the user through terminal activation, a parameter update and key
 * injection, and draws each step's progress from a view model. Clicks on the activation link, Done
 * and Cancel views become interactor requests and go to the view model, which also gets one Setup
 * request carrying the navigation argument bundle. The view model answers through two LiveData
 * streams. A state stream repaints the whole layout on each emission, and an event stream opens a
 * browser link or navigates back. The view binding exists only from onCreateView to onDestroyView,
 * and the keep-screen-on window flag is held for that same span.
 */
package com.obdatra.sdk.hips.ui.internal.view.settings.dialogs.activation

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import com.obdatra.sdk.core.internal.model.ConfigResult
import com.obdatra.sdk.core.internal.result.ActivationResult
import com.obdatra.sdk.core.internal.result.CheckParamResult
import com.obdatra.sdk.core.internal.result.InjectKeyResult
import com.obdatra.sdk.hips.ui.R
import com.obdatra.sdk.hips.ui.databinding.DialogFragmentHipsUiActivationBinding
import com.obdatra.sdk.hips.ui.internal.HipsSdkUi
import com.obdatra.sdk.hips.ui.internal.base.BaseDialogFragment
import com.obdatra.sdk.hips.ui.internal.base.ViewModelFactory
import com.jakewharton.rxbinding4.view.clicks

import io.reactivex.rxjava3.core.Observable

/**
 * Dialog fragment that owns no flow logic of its own: every decision comes from
 * HipsUiActivationViewModel, and this class only turns state into view properties and user clicks
 * into requests.
 */
internal class HipsUiActivationDialog : BaseDialogFragment() {

    private val logTag = "HipsUiActivationDialog"

    /**
     * Supplies activationBundle, which is read only when the first Setup request is built in
     * onViewCreated.
     */
    private val navArgs: HipsUiActivationDialogArgs by navArgs()

    /**
     * Resolved lazily from the HipsSdkUi singleton, so that singleton must be set up before the
     * view model is first touched.
     */
    private val viewModelFactory: ViewModelFactory by lazy { HipsSdkUi.instance.viewModelFactory }
    /**
     * Scoped to this fragment through ViewModelProvider, so the same instance and its running flow
     * survive a configuration change that recreates the view.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(HipsUiActivationViewModel::class.java)
    }

    /**
     * Null outside the view lifecycle; it is set in onCreateView and cleared in onDestroyView.
     */
    private var binding: DialogFragmentHipsUiActivationBinding? = null

    /**
     * Wires clicks into the view model and subscribes to its state and event streams; it is called
     * from onViewCreated and so runs once per created view.
     */
    private fun bindUserActions() {
        // The non-null assertion holds because this runs after onCreateView has inflated the
        // binding; the local copy is the one the observer lambdas capture.
        val binding = binding!!

        val activationLinkButtonObservable = binding.hipsSdkActivationReceivedContent.clicks()
            .map {
                HipsUiActivationInteractor.Request.ActivationLinkPressed
            }
        val activationDoneObservable = binding.hipsSdkActivationDoneBtn.clicks()
            .map {
                HipsUiActivationInteractor.Request.DoneActivationPressed
            }
        val activationCancelObservable = binding.hipsSdkActivationCancelBtn.clicks()
            .map {
                HipsUiActivationInteractor.Request.CancelActivationPressed
            }

        // All three click streams are handed over together, so the view model, not this fragment,
        // decides how a click affects the running flow.
        viewModel.addObserver(
            activationLinkButtonObservable,
            activationDoneObservable,
            activationCancelObservable
        )

        // Observing with viewLifecycleOwner stops updates when the view is destroyed and replays
        // the latest state to a recreated view, so each emission must describe the whole screen.
        viewModel.observeState.observe(viewLifecycleOwner) { state ->
            logger.log(logTag, "stateObservable $state")
            state?.let {
                // Error state takes priority over the whole step-by-step rendering below,
                // including the flow-complete check.
                if (state.error != null) {
                    // In the error branch each step row stays enabled while that step is loading
                    // or in progress, and its progress spinner shows under the same condition.
                    binding.hipsSdkActivationState.isEnabled =
                        state.isActivationInProgress || state.isActivationLoading
                    binding.hipsSdkActivationStateProgress.visibility =
                        if (state.isActivationInProgress || state.isActivationLoading) View.VISIBLE else View.GONE
                    // The result label reads OK or failed, is enabled only on success, and is
                    // shown only once the step has finished one way or the other. For example,
                    // success false and error true gives a visible, disabled "failed" label.
                    binding.hipsSdkActivationStateProgressTitle.run {
                        text = if (state.isActivationSuccessful) getString(R.string.hips_sdk_ui_ok)
                        else getString(R.string.hips_sdk_ui_failed)
                        isEnabled = state.isActivationSuccessful
                        visibility =
                            if (state.isActivationSuccessful || state.isActivationError) View.VISIBLE else View.GONE
                    }
                    binding.hipsSdkUpdateParamState.isEnabled =
                        state.isCheckParamLoading || state.isCheckParamUpdateInProgress
                    binding.hipsSdkUpdateParamStateProgress.visibility =
                        if (state.isCheckParamLoading || state.isCheckParamUpdateInProgress) View.VISIBLE else View.GONE
                    binding.hipsSdkUpdateParamStateProgressTitle.run {
                        text = if (state.isCheckParamUpdateSuccessful) getString(R.string.hips_sdk_ui_ok)
                        else getString(R.string.hips_sdk_ui_failed)
                        isEnabled = state.isCheckParamUpdateSuccessful
                        visibility =
                            if (state.isCheckParamUpdateSuccessful || state.isCheckParamUpdateError) View.VISIBLE else View.GONE
                    }
                    binding.hipsSdkInjectionState.isEnabled =
                        state.isKeyInjectLoading || state.isKeyInjectInProgress
                    binding.hipsSdkInjectionStateProgress.visibility =
                        if (state.isKeyInjectLoading || state.isKeyInjectInProgress) View.VISIBLE else View.GONE
                    binding.hipsSdkInjectionStateProgressTitle.run {
                        text = if (state.isKeyInjectSuccessful) getString(R.string.hips_sdk_ui_ok)
                        else getString(R.string.hips_sdk_ui_failed)
                        isEnabled = state.isKeyInjectSuccessful
                        visibility =
                            if (state.isKeyInjectSuccessful || state.isKeyInjectError) View.VISIBLE else View.GONE
                    }
                    // With nullable error fields, any missing value is printed as the text null
                    // instead of throwing.
                    binding.hipsSdkActivationStatus.run {
                        text = String.format(
                            "%s: %s (%d)",
                            state.error?.hipsDeclineErrorCode,
                            state.error?.errorMessage,
                            state.error?.internalContext
                        )
                    }
                    // After an error, Done becomes the only way out: it is enabled and relabelled
                    // OK, while Cancel, both warnings, the status spinner and the link content are
                    // hidden.
                    binding.hipsSdkActivationDoneBtn.run {
                        isEnabled = true
                        text = getString(R.string.hips_sdk_ui_ok)
                    }
                    binding.hipsSdkActivationCancelBtn.visibility = View.GONE
                    binding.hipsSdkActivationWarning1.visibility = View.GONE
                    binding.hipsSdkUpdateWarning2.visibility = View.GONE
                    binding.hipsSdkActivationStatusProgress.visibility = View.GONE
                    binding.hipsSdkActivationReceivedContent.visibility = View.GONE
                } else {
                    // Without an error the activation row counts loading as busy, while the
                    // parameter and injection rows below follow only their in-progress flags.
                    binding.hipsSdkActivationState.isEnabled =
                        state.isActivationInProgress || state.isActivationLoading
                    binding.hipsSdkActivationStateProgress.visibility =
                        if (state.isActivationInProgress || state.isActivationLoading) View.VISIBLE else View.GONE
                    binding.hipsSdkActivationStateProgressTitle.run {
                        text = getString(R.string.hips_sdk_ui_ok)
                        isEnabled = state.isActivationSuccessful
                        visibility =
                            if (state.isActivationSuccessful) View.VISIBLE else View.GONE
                    }
                    // In the normal branch these result labels are only shown or hidden; their
                    // text and enabled state stay as last set, since no failure can be shown here.
                    binding.hipsSdkUpdateParamState.isEnabled = state.isCheckParamUpdateInProgress
                    binding.hipsSdkUpdateParamStateProgress.visibility =
                        if (state.isCheckParamUpdateInProgress) View.VISIBLE else View.GONE
                    binding.hipsSdkUpdateParamStateProgressTitle.visibility =
                        if (state.isCheckParamUpdateSuccessful) View.VISIBLE else View.GONE
                    binding.hipsSdkInjectionState.isEnabled = state.isKeyInjectInProgress
                    binding.hipsSdkInjectionStateProgress.visibility =
                        if (state.isKeyInjectInProgress) View.VISIBLE else View.GONE
                    binding.hipsSdkInjectionStateProgressTitle.visibility =
                        if (state.isKeyInjectSuccessful) View.VISIBLE else View.GONE

                    // The status checks run in a fixed order: flow complete, then activation
                    // result, config result, check-param result and inject-key result. Only the
                    // first non-null one is drawn, so a later step's result is ignored while an
                    // earlier one is set.
                    if (state.isFlowComplete) {
                        binding.hipsSdkActivationStatus.run {
                            text = getString(R.string.hips_sdk_ui_activation_complete)
                        }
                        binding.hipsSdkActivationStatusProgress.run {
                            visibility = View.GONE
                        }
                        binding.hipsSdkActivationDoneBtn.run {
                            isEnabled = state.isFlowComplete
                            text = getString(R.string.hips_sdk_ui_done)
                        }
                        binding.hipsSdkActivationReceivedContent.visibility = View.GONE
                        binding.hipsSdkActivationCancelBtn.visibility = View.GONE
                    } else if (state.activationResult != null) {
                        // Activation progress has no measurable fraction, so the status bar runs
                        // indeterminate for all activation results.
                        binding.hipsSdkActivationStatusProgress.run {
                            isIndeterminate = true
                            visibility = View.VISIBLE
                        }
                        // Once activation completes, cancelling is no longer offered; for other
                        // activation results Cancel keeps whatever visibility it had.
                        if (state.activationResult is ActivationResult.Complete) {
                            binding.hipsSdkActivationCancelBtn.visibility = View.GONE
                        }

                        // Results not listed here, such as TimerUpdated, leave the status text
                        // unchanged, so the last message stays on screen while the countdown
                        // ticks.
                        binding.hipsSdkActivationStatus.run {
                            when (state.activationResult) {
                                is ActivationResult.InProgress -> {
                                    text = getString(R.string.hips_sdk_ui_preparing_activation)
                                }
                                is ActivationResult.FileResult -> {
                                    // Shows file progress as index over total plus payload size.
                                    // For example, index 2, total 5 and a 512-byte array give "2 /
                                    // 5 with 512 bytes".
                                    text = String.format(
                                        "%d / %d with %d bytes",
                                        state.activationResult.index,
                                        state.activationResult.total,
                                        state.activationResult.bytes?.size
                                    )
                                }
                                is ActivationResult.CodeReceived -> {
                                    text = getString(R.string.hips_sdk_ui_activation_code_received)
                                }
                                is ActivationResult.Complete -> {
                                    text = getString(R.string.hips_sdk_ui_activation_complete)
                                }
                                is ActivationResult.TimerExpired -> {
                                    text = getString(R.string.hips_sdk_ui_activation_code_expired)
                                }
                                else -> {}
                            }
                        }

                        // The link and code block is visible only while a code is available, that
                        // is on CodeReceived and on each TimerUpdated tick that follows.
                        binding.hipsSdkActivationReceivedContent.run {
                            visibility =
                                if (state.activationResult is ActivationResult.CodeReceived || state.activationResult is ActivationResult.TimerUpdated) View.VISIBLE else View.GONE
                        }

                        if (state.activationResult is ActivationResult.CodeReceived) {
                            // The span start is read from span.length before the highlighted text
                            // is appended, and the end is read after it. Kotlin evaluates
                            // arguments left to right, so the colour covers exactly the appended
                            // text.
                            val span = SpannableStringBuilder()
                                .append(getString(R.string.hips_sdk_ui_activation_code_desc1))
                                .append(" ")
                            // The activation address is highlighted in the primary color
                            span.setSpan(
                                ForegroundColorSpan(
                                    ContextCompat.getColor(
                                        requireActivity(),
                                        R.color.hipsSdkUiColorPrimary
                                    )
                                ),
                                span.length,
                                span.append("https://activate.example").length,
                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                            // The newline and the trailing description are appended after setSpan,
                            // so the exclusive end keeps them uncoloured.
                            span.append("\n")
                                .append(getString(R.string.hips_sdk_ui_activation_code_desc3))

                            binding.hipsSdkActivationReceived.text = span
                            // The code text is refreshed only on CodeReceived, so it stays put
                            // through the later timer ticks.
                            binding.hipsSdkActivationCode.text = state.activationCode
                        }

                        if (state.activationResult is ActivationResult.TimerUpdated) {
                            // Splits the remaining milliseconds into minutes and seconds with
                            // integer division. For example, 125000 ms is 125 s, which becomes 2
                            // minutes and 5 seconds.
                            binding.hipsSdkActivationExpiry.text = getString(
                                R.string.hips_sdk_ui_activation_code_expiry,
                                (state.activationResult.timeLeftMs / 1000L / 60),
                                (state.activationResult.timeLeftMs / 1000L % 60)
                            )
                        }
                    } else if (state.configResult != null) {
                        // Only the Initializing config result sets a message; any other config
                        // result keeps the spinner and the previous text.
                        binding.hipsSdkActivationStatusProgress.run {
                            isIndeterminate = true
                            visibility = View.VISIBLE
                        }
                        binding.hipsSdkActivationStatus.run {
                            // Cancel and the link block are hidden here and in the later branches,
                            // so they can only show during the activation phase.
                            if (state.configResult is ConfigResult.Initializing) {
                                text = getString(R.string.hips_sdk_ui_terminal_syncing)
                            }
                        }
                        binding.hipsSdkActivationReceivedContent.visibility = View.GONE
                        binding.hipsSdkActivationCancelBtn.visibility = View.GONE
                    } else if (state.checkParamResult != null) {
                        // The lambda name stands for the check-param result, not an activation
                        // result.
                        state.checkParamResult.let { activationResult ->
                            binding.hipsSdkActivationStatusProgress.run {
                                visibility = View.VISIBLE
                                // Only InstallProgress has a real fraction, so the bar becomes
                                // determinate just for it and is reset to zero for every other
                                // phase.
                                isIndeterminate =
                                    activationResult !is CheckParamResult.InstallProgress
                                progress =
                                    if (activationResult is CheckParamResult.InstallProgress) activationResult.progress else 0
                            }
                            binding.hipsSdkActivationStatusProgressText.run {
                                visibility =
                                    if (activationResult is CheckParamResult.InstallProgress) View.VISIBLE else View.GONE
                                // The counter text pairs the reported progress with the bar's
                                // configured max. For example, progress 40 on a bar whose max is
                                // 100 reads "40/100".
                                text =
                                    if (activationResult is CheckParamResult.InstallProgress) String.format(
                                        "%s/%s",
                                        activationResult.progress,
                                        binding.hipsSdkActivationStatusProgress.max
                                    ) else ""
                            }
                            binding.hipsSdkActivationReceivedContent.visibility = View.GONE
                            binding.hipsSdkActivationCancelBtn.visibility = View.GONE

                            // Each phase maps to one fixed message, and InstallProgress fills in
                            // its update counts. Any phase not listed keeps the previous text.
                            binding.hipsSdkActivationStatus.run {
                                when (activationResult) {
                                    is CheckParamResult.Idle -> {
                                        text =
                                            getString(R.string.hips_sdk_ui_terminal_settings_initializing)
                                    }
                                    is CheckParamResult.DownloadingFiles -> {
                                        text = getString(R.string.hips_sdk_ui_downloading_files)
                                    }
                                    is CheckParamResult.InstallingFiles -> {
                                        text =
                                            getString(R.string.hips_sdk_ui_preparing_installation)
                                    }
                                    is CheckParamResult.InstallProgress -> {
                                        text = getString(
                                            R.string.hips_sdk_ui_installing_files,
                                            activationResult.currentUpdate.toString(),
                                            activationResult.totalUpdates.toString()
                                        )
                                    }
                                    is CheckParamResult.ApplyingUpdates -> {
                                        text = getString(R.string.hips_sdk_ui_applying_updates)
                                    }
                                    is CheckParamResult.RebootingDevice -> {
                                        text = getString(R.string.hips_sdk_ui_rebooting_device)
                                    }
                                    is CheckParamResult.RebootSuccessful -> {
                                        text = getString(R.string.hips_sdk_ui_reboot_successfull)
                                    }
                                    is CheckParamResult.UpdateFinalizing -> {
                                        text = getString(R.string.hips_sdk_ui_update_finalizing)
                                    }
                                    is CheckParamResult.Success -> {
                                        text = getString(R.string.hips_sdk_ui_terminal_up_to_date)
                                    }
                                    is CheckParamResult.TerminalBlocked -> {
                                        text = getString(R.string.hips_sdk_ui_terminal_blocked)
                                    }
                                    else -> {}
                                }
                            }
                        }
                    } else if (state.injectKeyResult != null) {
                        // Only the InProgress injection result sets a message; the spinner shows
                        // for any injection result.
                        binding.hipsSdkActivationStatusProgress.run {
                            isIndeterminate = true
                            visibility = View.VISIBLE
                        }
                        binding.hipsSdkActivationStatus.run {
                            if (state.injectKeyResult is InjectKeyResult.InProgress) {
                                text = getString(R.string.hips_sdk_ui_injecting_keys)
                            }
                        }
                        binding.hipsSdkActivationReceivedContent.visibility = View.GONE
                        binding.hipsSdkActivationCancelBtn.visibility = View.GONE
                    }
                }
            }
        }

        // Events come from the same view model, but they lead to one-off actions: opening the
        // link, or returning to the previous destination.
        viewModel.observeEvent.observe(viewLifecycleOwner) { event ->
            logger.log(logTag, "eventObservable $event")
            event?.let {
                when (it) {
                    is HipsUiActivationInteractor.Event.OpenActivationLink -> {
                        // The activation URL is opened with a generic ACTION_VIEW intent, so
                        // whichever app handles that URI type shows it.
                        val uri = Uri.parse(it.activationUrl)
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            data = uri
                        }
                        startActivity(intent)
                    }
                    is HipsUiActivationInteractor.Event.ActivationSuccessful -> {
                        // The token is handed back as the dialog's result before navigating up, so
                        // the caller can read it once this dialog closes.
                        setResultActivationSuccess(it.activationToken)
                        findNavController().navigateUp()
                    }
                    is HipsUiActivationInteractor.Event.CancelActivation -> {
                        findNavController().navigateUp()
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Builds the layout and turns off back-press and outside-touch dismissal, so the dialog can
     * close only through the flow's own events.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        isCancelable = false
        dialog?.setCanceledOnTouchOutside(false)
        // Inflated with attachToParent false because the dialog fragment attaches the returned
        // root itself.
        binding = DialogFragmentHipsUiActivationBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    /**
     * Undoes what onViewCreated set up: it drops the keep-screen-on flag and releases the binding
     * so the destroyed views are not kept alive.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Uses the nullable activity because the fragment may already be detached at this point.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        binding = null
    }

    /**
     * Keeps the screen awake while the long-running steps are shown, then subscribes the view to
     * the view model.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        bindUserActions()

        // The Setup request is sent only on a fresh start. After a restore, the retained view
        // model already holds the running flow, and resending it would start the flow again.
        if (savedInstanceState == null) {
            viewModel.addObserver(
                Observable.just(
                    HipsUiActivationInteractor.Request.Setup(
                        activationBundle = navArgs.activationBundle
                    )
                )
            )
        }
    }
}
