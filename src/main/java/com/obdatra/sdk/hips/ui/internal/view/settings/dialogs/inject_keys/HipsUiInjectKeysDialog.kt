/*
 * Shows a non-cancelable dialog that runs key injection through a view model and draws each state
 * it reports. On first creation the dialog sends a Setup request. After recreation it sends
 * nothing and only draws the states its observers deliver. Each state update sets the progress
 * indicators, status text and done button, with separate branches for success and error. Events
 * are only logged, and the screen stays on from view creation until the view is destroyed.
 */
package com.obdatra.sdk.hips.ui.internal.view.settings.dialogs.inject_keys

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.obdatra.sdk.core.internal.result.InjectKeyResult
import com.obdatra.sdk.hips.ui.R
import com.obdatra.sdk.hips.ui.databinding.DialogFragmentHipsUiInjectKeysBinding
import com.obdatra.sdk.hips.ui.internal.HipsSdkUi
import com.obdatra.sdk.hips.ui.internal.base.BaseDialogFragment
import com.obdatra.sdk.hips.ui.internal.base.ViewModelFactory
import io.reactivex.rxjava3.core.Observable

internal class HipsUiInjectKeysDialog : BaseDialogFragment() {

    private val tag = HipsUiInjectKeysDialog::class.java.simpleName

    /**
     * The provider is scoped to this fragment, so the same view model outlives view recreation.
     * The lazy factory below is only read when this runs.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, viewModelFactory)[HipsUiInjectKeysViewModel::class.java]
    }

    private val viewModelFactory: ViewModelFactory by lazy {
        HipsSdkUi.instance.viewModelFactory
    }

    /**
     * The binding is non-null only between onCreateView and onDestroyView. Every `!!` below
     * assumes callbacks arrive in that window, which the viewLifecycleOwner-bound observers
     * provide.
     */
    private var binding: DialogFragmentHipsUiInjectKeysBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Back presses and outside touches cannot close the dialog, so the done button is the only
        // way out.
        isCancelable = false
        dialog?.setCanceledOnTouchOutside(false)

        binding = DialogFragmentHipsUiInjectKeysBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        // This undoes the keep-screen-on flag added in onViewCreated, so the normal screen timeout
        // returns when the dialog view goes away.
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        bindObservers()
        // The bundle is null only on first creation, so a recreated dialog does not send a second
        // Setup request.
        if (savedInstanceState == null) {
            viewModel.addObserver(Observable.just(HipsUiInjectKeysInteractor.Request.Setup))
        }
    }

    private fun bindObservers() {
        binding!!.hipsSdkInjectKeysDoneBtn.setOnClickListener(this::onDoneClick)
        viewModel.observeState.observe(viewLifecycleOwner, this::onStateChanged)
        viewModel.observeEvent.observe(viewLifecycleOwner, this::onEventReceived)
    }

    private fun onDoneClick(view: View?) {
        setResultOk()
        findNavController().navigateUp()
    }

    private fun onStateChanged(it: HipsUiInjectKeysInteractor.State?) {
        logger.log(tag, "stateObservable " + it)
        // A null state is ignored and the views keep their last values.
        it ?: return

        val hasError = it.error != null

        if (!hasError) {

            binding!!.hipsSdkInjectionState.isEnabled = it.isKeyInjectInProgress
            binding!!.hipsSdkInjectionStateProgress.isVisible = it.isKeyInjectInProgress
            binding!!.hipsSdkInjectionStateProgressTitle.isVisible = it.isKeyInjectSuccessful

            // A complete flow takes precedence over any injectKeyResult. The done button is
            // enabled here because isFlowComplete is true in this branch.
            if (it.isFlowComplete) {
                binding!!.hipsSdkInjectKeysStatus.text =
                    getString(R.string.hips_sdk_ui_terminal_up_to_date)
                binding!!.hipsSdkInjectKeysStatusProgress.isVisible = false
                binding!!.hipsSdkInjectKeysDoneBtn.apply {
                    isEnabled = it.isFlowComplete
                    text = getString(R.string.hips_sdk_ui_done)
                }
            } else if (it.injectKeyResult != null) {
                // While a result exists but the flow is unfinished, the status spinner is
                // indeterminate. Only InProgress changes the text, so other results keep the
                // previous text.
                binding!!.hipsSdkInjectKeysStatusProgress.apply {
                    isIndeterminate = true
                    isVisible = true
                }
                binding!!.hipsSdkInjectKeysStatus.apply {
                    if (it.injectKeyResult is InjectKeyResult.InProgress) {
                        text = getString(R.string.hips_sdk_ui_injecting_keys)
                    }
                }
            }
        } else {

            // In the error branch the indicators stay active while loading or injecting is still
            // reported.
            binding!!.hipsSdkInjectionState.isEnabled =
                it.isKeyInjectLoading || it.isKeyInjectInProgress
            binding!!.hipsSdkInjectionStateProgress.isVisible =
                it.isKeyInjectLoading || it.isKeyInjectInProgress
            // The title reads OK on success and failed otherwise. It is visible for success or
            // error, but enabled only for success.
            binding!!.hipsSdkInjectionStateProgressTitle.apply {
                text = getString(
                    if (it.isKeyInjectSuccessful) {
                        R.string.hips_sdk_ui_ok
                    } else {
                        R.string.hips_sdk_ui_failed
                    }
                )
                isEnabled = it.isKeyInjectSuccessful
                isVisible = it.isKeyInjectSuccessful || it.isKeyInjectError
            }

            // The status text joins the decline code, message and internal context. For example, a
            // code X, message Y and context 5 give "X Y (5)".
            binding!!.hipsSdkInjectKeysStatus.text = String.format(
                "%s %s (%d)",
                it.error?.hipsDeclineErrorCode,
                it.error?.errorMessage,
                it.error?.internalContext
            )

            // The button is always enabled after an error so the user can leave. The warnings and
            // the status spinner are hidden.
            binding!!.hipsSdkInjectKeysDoneBtn.apply {
                isEnabled = true
                text = getString(R.string.hips_sdk_ui_ok)
            }
            binding!!.hipsSdkInjectKeysWarning1.isVisible = false
            binding!!.hipsSdkUpdateWarning2.isVisible = false
            binding!!.hipsSdkInjectKeysStatusProgress.isVisible = false
        }
    }

    private fun onEventReceived(it: HipsUiInjectKeysInteractor.Event) {
        logger.log(tag, "eventObservable " + it)
    }
}
