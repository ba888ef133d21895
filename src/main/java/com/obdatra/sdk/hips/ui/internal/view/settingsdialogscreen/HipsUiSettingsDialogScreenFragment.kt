/*
 * Shows a list of terminal devices for one settings request (parameter update, activation or
 * device selection), sends user actions to the view model as Request objects, and turns its states
 * and one-shot events into list updates, dialog navigation or an activity result. The request is
 * read from the arguments in onCreate, and onViewCreated needs it for the toolbar title and the
 * first Setup request. Child dialogs report back through the "Dialog_REQUEST_KEY" fragment result.
 * Success and failure outcomes are all set as RESULT_OK, with the outcome stored under the same
 * extra key, and a plain back press sets RESULT_CANCELED.
 */
package com.obdatra.sdk.hips.ui.internal.view.settingsdialogscreen

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.obdatra.sdk.core.internal.model.TerminalDevice
import com.obdatra.sdk.core.internal.result.HipsUiActivation
import com.obdatra.sdk.core.internal.result.HipsUiParamsUpdate
import com.obdatra.sdk.core.internal.result.HipsUiSettings
import com.obdatra.sdk.hips.common.model.HipsActivationResult
import com.obdatra.sdk.hips.common.model.HipsParamsUpdateResult
import com.obdatra.sdk.hips.ui.R
import com.obdatra.sdk.hips.ui.databinding.FragmentHipsSdkUiActivationScreenBinding
import com.obdatra.sdk.hips.ui.internal.HipsSdkUi
import com.obdatra.sdk.hips.ui.internal.base.BaseFragment
import com.obdatra.sdk.hips.ui.internal.base.ViewModelFactory
import com.obdatra.sdk.hips.ui.internal.ext.initToolbar
import com.obdatra.sdk.hips.ui.internal.model.ResultKey
import com.obdatra.sdk.hips.ui.internal.view.selectdevice.HipsUiSelectDeviceListAdapter
import com.obdatra.sdk.hips.ui.internal.view.settingsdialogscreen.HipsUiSettingsDialogScreenInteractor.Event
import com.obdatra.sdk.hips.ui.internal.view.settingsdialogscreen.HipsUiSettingsDialogScreenInteractor.Request
import com.obdatra.sdk.hips.ui.internal.view.settingsdialogscreen.HipsUiSettingsDialogScreenInteractor.State
import com.jakewharton.rxbinding4.appcompat.navigationClicks
import com.jakewharton.rxbinding4.view.clicks
import io.reactivex.rxjava3.core.Observable

class HipsUiSettingsDialogScreenFragment : BaseFragment() {
    private val logTag = "HipsUiSettingsDialogScreenFragment"

    /**
     * The factory comes from the HipsSdkUi singleton on first access, so HipsSdkUi.instance must
     * be ready before viewModel is first touched in onViewCreated.
     */
    private val viewModelFactory: ViewModelFactory by lazy {
        HipsSdkUi.instance.viewModelFactory
    }

    /**
     * With this fragment as owner, the provider returns the same view model across view recreation
     * and configuration changes, so the interactor streams survive them.
     */
    private val viewModel: HipsUiSettingsDialogScreenViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(HipsUiSettingsDialogScreenViewModel::class.java)
    }

    /**
     * Created once per fragment instance and attached again to each new list view in
     * onViewCreated.
     */
    private val selectDeviceListAdapter = HipsUiSelectDeviceListAdapter()

    /**
     * Non-null only between onCreateView and onDestroyView; every binding!! access relies on
     * running inside that window.
     */
    private var binding: FragmentHipsSdkUiActivationScreenBinding? = null

    private lateinit var hipsUiSettingsRequest: HipsUiSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The unchecked cast throws if the argument is missing or is not a HipsUiSettings, so this
        // screen cannot open without a request.
        hipsUiSettingsRequest = arguments?.get("com.obdatra.sdk.hips.ui.internal:request") as HipsUiSettings
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentHipsSdkUiActivationScreenBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The title follows the request subtype: ParamUpdate gives the update title, Activation
        // gives the activate title, and any other subtype gives the select device title.
        initToolbar(
            binding!!.hipsSdkSettingsDialogScreenToolbar.root,
            if (hipsUiSettingsRequest is HipsUiSettings.Request.ParamUpdate) R.string.hips_sdk_ui_update_terminal
            else if (hipsUiSettingsRequest is HipsUiSettings.Request.Activation) R.string.hips_sdk_ui_activate_terminal
            else R.string.hips_sdk_ui_select_device,
            backEnabled = true
        )

        // A null or unrecognised ResultKey falls into the empty else branch and leaves this screen
        // open.
        setFragmentResultListener("Dialog_REQUEST_KEY") { _, bundle ->
            when (val key = bundle.getSerializable("Dialog_RESULT_KEY") as ResultKey?) {
                is ResultKey.ActivationComplete -> {
                    requireActivity().apply {
                        val intent = Intent().apply {
                            putExtras(
                                bundleOf(
                                    "com.obdatra.sdk.hips.ui.internal:result" to
                                            HipsUiActivation.Result.Success(
                                                HipsActivationResult(
                                                    key.token
                                                )
                                            )
                                )
                            )
                        }
                        setResult(Activity.RESULT_OK, intent)
                        // The base callback is called directly so this class's override does not
                        // replace the RESULT_OK just set with RESULT_CANCELED.
                        super@HipsUiSettingsDialogScreenFragment.onBackPressCallback()
                    }
                }
                is ResultKey.ParamsUpdateComplete -> {
                    requireActivity().apply {
                        val intent = Intent().apply {
                            putExtras(
                                bundleOf(
                                    "com.obdatra.sdk.hips.ui.internal:result" to
                                            HipsUiParamsUpdate.Result.ParamsUpdate(
                                                HipsParamsUpdateResult(
                                                    key.isSuccessful
                                                )
                                            )
                                )
                            )
                        }
                        setResult(Activity.RESULT_OK, intent)
                        // As above, this bypasses the override so the params update result is
                        // kept.
                        super@HipsUiSettingsDialogScreenFragment.onBackPressCallback()
                    }
                }
                else -> {
                }
            }
        }

        // Observers are bound and the adapter is attached before the single Setup request is
        // published, so the flow begins only once the screen can show what comes back.
        with(viewModel) {
            bindObservers()
            binding!!.hipsSdkActivationScreenSelectDeviceList.adapter = selectDeviceListAdapter
            addObserver(Observable.just(Request.Setup(hipsUiSettingsRequest)))
        }
    }

    /**
     * Only plain exits reach this override: a toolbar back click or a BackPressed event. Completed
     * or failed flows call the base version and keep their own result.
     */
    override fun onBackPressCallback() {
        requireActivity().setResult(Activity.RESULT_CANCELED)
        super.onBackPressCallback()
    }

    private fun bindObservers() {
        viewModel.run {
            addObserver(
                selectDeviceListAdapter.observable
                    .map(::toDeviceSelectedRequest)
            )

            // Both LiveData observers are tied to viewLifecycleOwner, so they stop when the view
            // is destroyed and never touch a null binding.
            observeState.observe(viewLifecycleOwner, ::handleState)

            observeEvent.observe(viewLifecycleOwner, ::handleEvent)

            // The toolbar navigation icon maps to BackNavigationPress. The button sends Setup
            // again with the same request, which reruns the initial step.
            addObserver(
                binding!!.hipsSdkSettingsDialogScreenToolbar.root.navigationClicks()
                    .map(::backNavigationRequest),
                binding!!.hipsSdkSettingsDialogScreenBtn
                    .clicks()
                    .map(::setupRequest)
            )
        }
    }

    /**
     * A null state is ignored. Any non-null state shows the list, hides the error view and submits
     * bondedDeviceList, so this method never shows the error view.
     */
    private fun handleState(state: State?) {
        logger.log(logTag, "stateObservable $state")
        state?.let {
            binding!!.hipsSdkActivationScreenSelectDeviceList.visibility = View.VISIBLE
            binding!!.hipsSdkSettingsDialogScreenError.visibility = View.GONE
            selectDeviceListAdapter.submitList(state.bondedDeviceList)
        }
    }

    /**
     * Null events are ignored. The two selection events open dialogs with the bundle the
     * interactor prepared, and their results come back through the fragment result listener above.
     */
    private fun handleEvent(event: Event?) {
        logger.log(logTag, "eventObservable $event")
        event?.let {
            when (it) {
                is Event.OnActivateTerminalSelected -> {
                    HipsUiSettingsDialogScreenFragmentDirections
                        .actionHipsUiSettingsDialogScreenFragmentToHipsUiActivationDialog(it.activationBundle)
                        .let(findNavController()::navigate)
                }
                is Event.OnParamUpdateTerminalSelected -> {
                    HipsUiSettingsDialogScreenFragmentDirections
                        .actionHipsUiSettingsDialogScreenFragmentToHipsUiParamUpdateDialog(it.paramUpdateBundle)
                        .let(findNavController()::navigate)
                }
                is Event.BackPressed -> {
                    onBackPressCallback()
                }
                is Event.OnActivationFailure -> {
                    requireActivity().apply {
                        val intent = Intent().apply {
                            putExtras(
                                bundleOf(
                                    "com.obdatra.sdk.hips.ui.internal:result" to it.error
                                )
                            )
                        }
                        // A failure is still reported as RESULT_OK, and the caller tells it apart
                        // by the error object stored under the result extra.
                        setResult(Activity.RESULT_OK, intent)
                        super@HipsUiSettingsDialogScreenFragment.onBackPressCallback()
                    }
                }
                is Event.OnParamUpdateFailure -> {
                    requireActivity().apply {
                        val intent = Intent().apply {
                            putExtras(
                                bundleOf(
                                    "com.obdatra.sdk.hips.ui.internal:result" to it.error
                                )
                            )
                        }
                        setResult(Activity.RESULT_OK, intent)
                        super@HipsUiSettingsDialogScreenFragment.onBackPressCallback()
                    }
                }
            }
        }
    }

    /**
     * This mapper lets the adapter's device stream be passed as a method reference.
     */
    private fun toDeviceSelectedRequest(device: TerminalDevice): Request =
        Request.DeviceSelected(device)

    /**
     * The Unit from the click stream is ignored. Each click becomes the same request.
     */
    private fun backNavigationRequest(unit: Unit): Request = Request.BackNavigationPress

    /**
     * This reuses the request read in onCreate, so every button click repeats the original setup.
     */
    private fun setupRequest(unit: Unit): Request = Request.Setup(hipsUiSettingsRequest)
}
