/*
 * Shows a non-cancellable dialog that reports the progress of key injection and of the terminal
 * parameter update, both driven by a view model, and lets the user leave once the flow ends. After
 * the view is created, the screen is kept awake, observers are bound, and a Setup request carrying
 * the navigation argument bundle is sent. The view model emits states, which renderState draws,
 * and events, which handleEvent turns into a result and a navigateUp. The Done button is both
 * mapped into a DoneBtnPressed request stream for the view model and given a direct listener that
 * sets an OK result and navigates up. The binding is only non-null between onCreateView and
 * onDestroyView.
 */
package com.obdatra.sdk.hips.ui.internal.view.settings.dialogs.paramupdate

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.obdatra.sdk.core.internal.model.ConfigResult
import com.obdatra.sdk.core.internal.result.CheckParamResult
import com.obdatra.sdk.core.internal.result.InjectKeyResult
import com.obdatra.sdk.hips.ui.R
import com.obdatra.sdk.hips.ui.databinding.DialogFragmentHipsUiParameterUpdateBinding
import com.obdatra.sdk.hips.ui.internal.HipsSdkUi
import com.obdatra.sdk.hips.ui.internal.base.BaseDialogFragment
import com.obdatra.sdk.hips.ui.internal.base.ViewModelFactory
import com.obdatra.sdk.hips.ui.internal.view.settings.dialogs.paramupdate.HipsUiParameterUpdateInteractor.Event
import com.obdatra.sdk.hips.ui.internal.view.settings.dialogs.paramupdate.HipsUiParameterUpdateInteractor.Request
import com.obdatra.sdk.hips.ui.internal.view.settings.dialogs.paramupdate.HipsUiParameterUpdateInteractor.State
import com.jakewharton.rxbinding4.view.clicks
import io.reactivex.rxjava3.core.Observable

/**
 * Every view access goes through binding!!, so each method here expects to run while the view
 * exists, between onCreateView and onDestroyView.
 */
class HipsUiParameterUpdateDialog : BaseDialogFragment() {

    //region binding
    private var binding: DialogFragmentHipsUiParameterUpdateBinding? = null
    //endregion

    //region constants
    private val tag = HipsUiParameterUpdateDialog::class.java.simpleName
    //endregion
    private val navArgs by navArgs<HipsUiParameterUpdateDialogArgs>()

    //region ViewModel
    private val viewModelFactory: ViewModelFactory by lazy { HipsSdkUi.instance.viewModelFactory }
    /**
     * The view model is scoped to this fragment, so it outlives configuration changes; it is
     * created lazily with the SDK-wide factory on first access.
     */
    private val viewModel by lazy { ViewModelProvider(this, viewModelFactory).get(HipsUiParameterUpdateViewModel::class.java) }
    //endregion

    //region lifecycle
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // With both flags off, neither back press nor a touch outside dismisses the dialog, so the
        // only ways out are the Done button or a view model event.
        isCancelable = false
        dialog?.setCanceledOnTouchOutside(false)
        binding = DialogFragmentHipsUiParameterUpdateBinding.inflate(inflater, container, false)
        // The !! cannot fail here because binding was assigned on the line above.
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The flag is set on the activity window, which outlives this dialog, so it must be
        // removed here or the screen would stay on after the dialog closes.
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Dropping the binding releases the view hierarchy; the LiveData observers stop with
        // viewLifecycleOwner, so renderState is not called after this point.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Keeps the display awake for the whole update, which can include downloads, installs and
        // a reboot.
        requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        bindObservers()

        // Setup is sent only on first creation; after recreation the retained view model already
        // holds the flow, and sending it again would restart it.
        if (savedInstanceState == null) {
            viewModel.addObserver(Observable.just(Request.Setup(navArgs.paramUpdateBundle)))
        }
    }
    //endregion

    //region private
    private fun bindObservers() {
        // Each click emits Unit, which doneRequest maps to the same DoneBtnPressed request.
        val doneBtnRequest = binding!!.hipsSdkCheckParamsDoneBtn.clicks()
            .map { doneRequest(it) }
        binding!!.hipsSdkCheckParamsDoneBtn.setOnClickListener(::onDoneClicked)

        // Observing with viewLifecycleOwner ties delivery to the view, not to the fragment, so a
        // recreated view gets the latest state again.
        viewModel.observeState.observe(viewLifecycleOwner, Observer {
            renderState(it)
        })

        viewModel.observeEvent.observe(viewLifecycleOwner, Observer {
            handleEvent(it)
        })

        // The click stream is handed over after the state and event observers are in place.
        viewModel.addObserver(doneBtnRequest)
    }

    /**
     * The Unit from the click is ignored; every click maps to the same request object.
     */
    private fun doneRequest(unit: Unit) = Request.DoneBtnPressed
    private fun onDoneClicked(view: View) {
        setResultOk()
        findNavController().navigateUp()
    }

    /**
     * Only one status source is drawn per state, picked in priority order: isFlowComplete, then
     * configResult, then injectKeyResult, then checkParamResult.
     */
    private fun renderState(state: State?) {
        logger.log(tag, "stateObservable $state")
        // A null state draws nothing and leaves the views as they were.
        state?.let {
            // The error-free path toggles the step rows from the in-progress and success flags;
            // the error path further down also covers the loading and error flags.
            if (state.error == null) {
                // Key Injection
                binding!!.hipsSdkInjectionState.isEnabled = it.isKeyInjectInProgress
                binding!!.hipsSdkInjectionStateProgress.visibility = if (it.isKeyInjectInProgress) View.VISIBLE else View.GONE
                binding!!.hipsSdkInjectionStateProgressTitle.visibility =
                    if (it.isKeyInjectSuccessful) View.VISIBLE else View.GONE

                // Parameter update
                binding!!.hipsSdkUpdateParamState.isEnabled = it.isCheckParamUpdateInProgress
                binding!!.hipsSdkUpdateParamStateProgress.visibility = if (it.isCheckParamUpdateInProgress) View.VISIBLE else View.GONE
                binding!!.hipsSdkUpdateParamStateProgressTitle.visibility =
                    if (it.isCheckParamUpdateSuccessful) View.VISIBLE else View.GONE
                // When the flow is complete the status text and Done button are set even if result
                // fields are still non-null, because this branch is checked first.
                if (it.isFlowComplete) {
                    binding!!.hipsSdkCheckParamsStatus.text =
                        getString(R.string.hips_sdk_ui_terminal_up_to_date)
                    binding!!.hipsSdkCheckParamsStatusProgress.visibility = View.GONE
                    val doneBtn = binding!!.hipsSdkCheckParamsDoneBtn
                    // isFlowComplete is always true inside this branch, so this line always
                    // enables the button.
                    doneBtn.isEnabled = it.isFlowComplete
                    doneBtn.text = getString(R.string.hips_sdk_ui_done)
                } else if (it.configResult != null) {

                    val progressBar = binding!!.hipsSdkCheckParamsStatusProgress
                    progressBar.isIndeterminate = true
                    progressBar.visibility = View.VISIBLE

                    val statusText = binding!!.hipsSdkCheckParamsStatus
                    // Only Initializing changes the text; any other config result keeps the
                    // previous status text while the spinner stays on.
                    when (it.configResult) {
                        is ConfigResult.Initializing -> {
                            statusText.text = getString(R.string.hips_sdk_ui_terminal_syncing)
                        }
                        else -> {
                        }
                    }

                } else if (it.injectKeyResult != null) {

                    val progressBar = binding!!.hipsSdkCheckParamsStatusProgress
                    progressBar.isIndeterminate = true
                    progressBar.visibility = View.VISIBLE

                    val statusText = binding!!.hipsSdkCheckParamsStatus
                    // As with the config result, only InProgress sets a text; other values leave
                    // the last message showing.
                    when (it.injectKeyResult) {
                        is InjectKeyResult.InProgress -> {
                            statusText.text = getString(R.string.hips_sdk_ui_injecting_keys)
                        }
                        else -> {
                        }
                    }

                } else if (it.checkParamResult != null) {
                    val progressBar = binding!!.hipsSdkCheckParamsStatusProgress
                    progressBar.visibility = View.VISIBLE
                    // The bar is determinate only for InstallProgress; every other step shows an
                    // endless spinner.
                    progressBar.isIndeterminate = it.checkParamResult !is CheckParamResult.InstallProgress
                    // For non-install steps progress is reset to 0 so a later InstallProgress
                    // starts from a clean bar.
                    progressBar.progress = if (it.checkParamResult is CheckParamResult.InstallProgress) it.checkParamResult.progress else 0

                    val progressTextView = binding!!.hipsSdkCheckParamsStatusProgressText
                    progressTextView.visibility = if (it.checkParamResult is CheckParamResult.InstallProgress) View.VISIBLE else View.GONE
                    // The counter reads progress over the bar's max, for example progress 40 with
                    // max 100 shows "40/100"; otherwise it is hidden and cleared.
                    progressTextView.text = if (it.checkParamResult is CheckParamResult.InstallProgress) String.format(
                        "%s/%s",
                        it.checkParamResult.progress,
                        binding!!.hipsSdkCheckParamsStatusProgress.max
                    ) else ""

                    val statusText = binding!!.hipsSdkCheckParamsStatus
                    // Steps not listed here fall to else and keep the previous status text.
                    when (it.checkParamResult) {
                        is CheckParamResult.Idle -> {
                            statusText.text =
                                getString(R.string.hips_sdk_ui_terminal_settings_initializing)
                        }
                        is CheckParamResult.DownloadingFiles -> {
                            statusText.text = getString(R.string.hips_sdk_ui_downloading_files)
                        }
                        is CheckParamResult.InstallingFiles -> {
                            statusText.text = getString(R.string.hips_sdk_ui_preparing_installation)
                        }
                        is CheckParamResult.InstallProgress -> {
                            // Shows which update of how many is being installed, for example
                            // currentUpdate 2 and totalUpdates 5 fill the string with "2" and "5".
                            statusText.text = getString(
                                R.string.hips_sdk_ui_installing_files,
                                it.checkParamResult.currentUpdate.toString(),
                                it.checkParamResult.totalUpdates.toString()
                            )
                        }
                        is CheckParamResult.ApplyingUpdates -> {
                            statusText.text = getString(R.string.hips_sdk_ui_applying_updates)
                        }
                        is CheckParamResult.RebootingDevice -> {
                            statusText.text = getString(R.string.hips_sdk_ui_rebooting_device)
                        }
                        is CheckParamResult.RebootSuccessful -> {
                            statusText.text = getString(R.string.hips_sdk_ui_reboot_successfull)
                        }
                        is CheckParamResult.UpdateFinalizing -> {
                            statusText.text = getString(R.string.hips_sdk_ui_update_finalizing)
                        }
                        is CheckParamResult.Success -> {
                            statusText.text =
                                getString(R.string.hips_sdk_ui_terminal_up_to_date)
                        }
                        is CheckParamResult.TerminalBlocked -> {
                            statusText.text = getString(R.string.hips_sdk_ui_terminal_blocked)
                        }
                        else -> {
                        }
                    }
                }
            } else {
                // On error a row still shows its spinner if that step is loading or in progress.
                binding!!.hipsSdkInjectionState.isEnabled =
                    it.isKeyInjectLoading || it.isKeyInjectInProgress
                binding!!.hipsSdkInjectionStateProgress.visibility =
                    if (it.isKeyInjectLoading || it.isKeyInjectInProgress) View.VISIBLE else View.GONE

                // The title reads OK when the step succeeded and Failed otherwise; it is shown
                // only when the step has either a success or an error flag.
                binding!!.hipsSdkInjectionStateProgressTitle.text =
                    getString(if (it.isKeyInjectSuccessful) R.string.hips_sdk_ui_ok else R.string.hips_sdk_ui_failed)
                binding!!.hipsSdkInjectionStateProgressTitle.isEnabled = it.isKeyInjectSuccessful
                binding!!.hipsSdkInjectionStateProgressTitle.visibility =
                    if (it.isKeyInjectSuccessful || it.isKeyInjectError) View.VISIBLE else View.GONE

                // Parameter update
                binding!!.hipsSdkUpdateParamState.isEnabled =
                    it.isCheckParamLoading || it.isCheckParamUpdateInProgress
                binding!!.hipsSdkUpdateParamStateProgress.visibility =
                    if (it.isCheckParamLoading || it.isCheckParamUpdateInProgress) View.VISIBLE else View.GONE

                // Same rule as the key injection title: OK on success, Failed otherwise, visible
                // only with a success or error flag.
                binding!!.hipsSdkUpdateParamStateProgressTitle.text =
                    if (it.isCheckParamUpdateSuccessful) getString(R.string.hips_sdk_ui_ok) else getString(
                        R.string.hips_sdk_ui_failed
                    )
                binding!!.hipsSdkUpdateParamStateProgressTitle.isEnabled =
                    it.isCheckParamUpdateSuccessful
                binding!!.hipsSdkUpdateParamStateProgressTitle.visibility =
                    if (it.isCheckParamUpdateSuccessful || it.isCheckParamUpdateError) View.VISIBLE else View.GONE

                // The status line joins the decline code, the message and the internal context as
                // "code: message (context)".
                binding!!.hipsSdkCheckParamsStatus.text = String.format(
                    "%s: %s (%d)",
                    it.error?.hipsDeclineErrorCode,
                    it.error?.errorMessage,
                    it.error?.internalContext
                )
                val doneBtn = binding!!.hipsSdkCheckParamsDoneBtn
                // The Done button is always enabled on error, so the user can close the otherwise
                // non-cancellable dialog.
                doneBtn.isEnabled = true
                doneBtn.text = getString(R.string.hips_sdk_ui_ok)
                // Both warnings and the overall progress bar are hidden, since no step continues
                // after an error.
                binding!!.hipsSdkCheckParamsWarning1.visibility = View.GONE
                binding!!.hipsSdkUpdateWarning2.visibility = View.GONE
                binding!!.hipsSdkCheckParamsStatusProgress.visibility = View.GONE
            }
        }
    }

    /**
     * A null event is ignored; each handled event ends by leaving the dialog.
     */
    private fun handleEvent(event: Event?) {
        logger.log(tag, "eventObservable $event")
        event?.let {
            when (it) {
                is Event.ParamsUpdateSuccessful -> {
                    // The success flag from the event is stored as the result before navigating
                    // up, so the previous screen can read it.
                    setResultParamsUpdateSuccess(it.isSuccessful)
                    findNavController().navigateUp()
                }
                is Event.CancelUpdate -> {
                    // Cancelling leaves without setting a result.
                    findNavController().navigateUp()
                }
            }
        }
    }
    //endregion

}
