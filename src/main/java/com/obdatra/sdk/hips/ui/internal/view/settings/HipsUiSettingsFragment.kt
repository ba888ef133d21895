/*
 * Drives the terminal settings screen of the HIPS UI. Button clicks, toolbar navigation, back
 * presses and results from child dialogs are turned into HipsUiSettingsInteractor requests and
 * given to the view model. The view model's state and event LiveData come back to this fragment:
 * renderState redraws the whole screen from each state, and handleEvent opens another destination
 * or runs the base back handling. The fragment needs a HipsUiSettings.Request.Menu argument in
 * onCreate. That menu is sent as the Setup request once the view exists, and it is sent again if a
 * dialog asks for a reload.
 */
package com.obdatra.sdk.hips.ui.internal.view.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.obdatra.sdk.core.internal.result.ConnectionResult
import com.obdatra.sdk.core.internal.result.HipsUiSettings
import com.obdatra.sdk.core.internal.result.PreCheckResult
import com.obdatra.sdk.core.internal.types.ChargingStatus
import com.obdatra.sdk.hips.ui.R
import com.obdatra.sdk.hips.ui.databinding.FragmentHipsSdkUiSettingsBinding
import com.obdatra.sdk.hips.ui.internal.HipsSdkUi
import com.obdatra.sdk.hips.ui.internal.base.BaseFragment
import com.obdatra.sdk.hips.ui.internal.base.ViewModelFactory
import com.obdatra.sdk.hips.ui.internal.ext.initToolbar
import com.obdatra.sdk.hips.ui.internal.model.ResultKey
import com.jakewharton.rxbinding4.appcompat.navigationClicks
import com.jakewharton.rxbinding4.view.clicks
import io.reactivex.rxjava3.core.Observable

/**
 * Holds no screen data of its own beyond the launch menu and the view binding. Everything shown
 * comes from the state the view model publishes.
 */
internal class HipsUiSettingsFragment : BaseFragment() {

    /**
     * Taken from the HipsSdkUi singleton only on first use, so that singleton must be set up
     * before the view model is first read.
     */
    private val viewModelFactory: ViewModelFactory by lazy {
        HipsSdkUi.instance.viewModelFactory
    }

    /**
     * Scoped to this fragment, so the same view model instance survives view recreation while the
     * fragment lives.
     */
    private val viewModel by lazy {
        ViewModelProvider(
            this,
            viewModelFactory
        )[HipsUiSettingsViewModel::class.java]
    }

    /**
     * Non-null only between onCreateView and onDestroyView; every binding!! in this class depends
     * on being called inside that window.
     */
    private var binding: FragmentHipsSdkUiSettingsBinding? = null
    /**
     * Set once in onCreate and reused for both the Setup and the ClearSettings requests.
     */
    private lateinit var hipsUiSettingsMenu: HipsUiSettings.Request.Menu

    /**
     * Does not go back directly: it only sends BackNavigationPress. The real back step happens
     * later in handleEvent, and only if the view model answers with HandleBackNavigation.
     */
    override fun onBackPressCallback() {
        viewModel.addObserver(
            Observable.just(HipsUiSettingsInteractor.Request.BackNavigationPress)
        )
    }

    /**
     * Precondition: the fragment must be launched with a Menu stored under the request key. A
     * missing or differently typed argument makes the cast throw here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inputMenu: HipsUiSettings.Request.Menu = arguments?.get(
            "com.obdatra.sdk.hips.ui.internal:request"
        ) as HipsUiSettings.Request.Menu
        hipsUiSettingsMenu = inputMenu
    }

    /**
     * The binding is rebuilt each time the view is created. This is why click streams and
     * listeners are wired again in onViewCreated rather than in onCreate.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentHipsSdkUiSettingsBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    /**
     * Clearing the binding lets the old view hierarchy be released while the fragment itself stays
     * on the back stack.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Sets up the toolbar with a back arrow, then wires the inputs and finally asks for Setup.
     * Because of this order, the state and event observers already exist when the first answer to
     * Setup arrives.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding!!.hipsSdkDefaultDeviceToolbar.root.apply {
            initToolbar(this, R.string.hips_sdk_ui_settings, backEnabled = true)
        }
        observeButtonClicks()
        viewModel.addObserver(Observable.just(HipsUiSettingsInteractor.Request.Setup(hipsUiSettingsMenu)))
    }

    /**
     * Builds one request stream per control, hands them all to the view model, and attaches the
     * observers for state, events and dialog results.
     */
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    private fun observeButtonClicks() {
        // Each clicks() mapping turns a button press into a fixed request object; the click value
        // itself is dropped.
        val preCheckRequest = binding!!.hipsSdkRefreshConnectionBtn.clicks().map {
            HipsUiSettingsInteractor.Request.PreCheckPressed
        }

        // The select device and switch buttons both send SwitchDevicePressed, so the view model
        // treats them the same way.
        val selectDeviceRequest = binding!!.hipsSdkSelectDeviceBtn.clicks().map {
            HipsUiSettingsInteractor.Request.SwitchDevicePressed
        }

        val switchDeviceRequest = binding!!.hipsSdkSwitchBtn.clicks().map {
            HipsUiSettingsInteractor.Request.SwitchDevicePressed
        }

        val forgetDeviceRequest = binding!!.hipsSdkForgetBtn.clicks().map {
            HipsUiSettingsInteractor.Request.ForgetDevicePressed
        }

        val activationRequest = binding!!.hipsSdkActivationBtn.clicks().map {
            HipsUiSettingsInteractor.Request.ActivationPressed
        }

        val checkParamUpdatesRequest = binding!!.hipsSdkCheckUpdateBtn.clicks().map {
            HipsUiSettingsInteractor.Request.CheckParamUpdatesPressed
        }

        val injectKeysRequest = binding!!.hipsSdkInjectKeyBtn.clicks().map {
            HipsUiSettingsInteractor.Request.InjectKeysPressed
        }

        // Tapping the toolbar arrow sends the same BackNavigationPress as the system back press in
        // onBackPressCallback.
        val backNavigationRequest = binding!!.hipsSdkDefaultDeviceToolbar.root.navigationClicks().map {
            HipsUiSettingsInteractor.Request.BackNavigationPress
        }

        // All eight streams are passed in one call. Which controls send a request depends only on
        // what is listed here.
        viewModel.addObserver(
            preCheckRequest,
            selectDeviceRequest,
            switchDeviceRequest,
            forgetDeviceRequest,
            activationRequest,
            checkParamUpdatesRequest,
            injectKeysRequest,
            backNavigationRequest
        )
        // Observed with viewLifecycleOwner, so the callbacks stop when the view is destroyed, and
        // a new view gets fresh observers without duplicates.
        viewModel.observeState.observe(viewLifecycleOwner) {
            renderState(it)
        }
        viewModel.observeEvent.observe(viewLifecycleOwner) {
            handleEvent(it)
        }

        // Child dialogs report back under this request key with a serializable ResultKey.
        // FragmentManager keeps one listener per request key, so registering again on view
        // recreation replaces the old listener.
        setFragmentResultListener("Dialog_REQUEST_KEY") { _, bundle ->
            val resultKey = bundle.getSerializable("Dialog_RESULT_KEY") as ResultKey?
            logger.log(TAG, "setFragmentResultListener $resultKey")
            // Ok, ActivationComplete and ParamsUpdateComplete all start a new pre-check so that
            // the screen shows the terminal's updated status. A null or any other result is
            // ignored.
            when (resultKey) {
                is ResultKey.Ok,
                is ResultKey.ActivationComplete,
                is ResultKey.ParamsUpdateComplete -> {
                    viewModel.addObserver(
                        Observable.just(HipsUiSettingsInteractor.Request.PreCheckPressed)
                    )
                }
                is ResultKey.Reload -> {
                    // Reload sends ClearSettings with the original launch menu instead of running
                    // a pre-check.
                    viewModel.addObserver(
                        Observable.just(HipsUiSettingsInteractor.Request.ClearSettings(hipsUiSettingsMenu))
                    )
                }
                else -> {}
            }
        }
    }

    /**
     * A null state leaves the screen untouched. Otherwise exactly one of three layouts is drawn: a
     * connection error, a known device (either fully initialized or still in pre-check), or the
     * not-found content. The SDK version line is updated in every non-null case.
     */
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    private fun renderState(state: HipsUiSettingsInteractor.State?) {
        logger.log(TAG, "stateObservable $state")
        state?.let { androidContext ->
            androidContext.apply {
                binding!!.apply {
                    // A connection error takes priority over any device data in the same state.
                    // Only the status line, which shows the error, stays visible next to the
                    // refresh and switch buttons, so the user can retry or pick another terminal.
                    connectionError?.let {
                        hipsSdkRefreshConnectionBtn.isEnabled = true
                        hipsSdkSwitchBtn.isEnabled = true

                        hipsSdkActivationBtn.visibility = View.GONE
                        hipsSdkCheckUpdateBtn.visibility = View.GONE
                        hipsSdkInjectKeyBtn.visibility = View.GONE

                        hipsSdkDefaultDeviceContent.visibility = View.VISIBLE
                        hipsSdkDefaultDeviceNotFoundContent.visibility = View.GONE
                        hipsSdkRefreshConnectionBtn.visibility = View.VISIBLE
                        hipsSdkDefaultDeviceIcon.visibility = View.GONE
                        hipsSdkDefaultDeviceProgress.visibility = View.GONE
                        hipsSdkDefaultDeviceStatus.visibility = View.VISIBLE
                        // Example: decline code "X", message "Timeout" and an internalContext of 5
                        // give "X Timeout (5)". The %d slot needs an integral internalContext.
                        hipsSdkDefaultDeviceStatus.text =
                            String.format("%s %s (%d)", it.hipsDeclineErrorCode, it.errorMessage, it.internalContext)
                        hipsSdkDefaultDeviceStatusProgress.visibility = View.GONE
                        hipsSdkDefaultDeviceContentRow1.visibility = View.GONE
                        hipsSdkDefaultDeviceContentRow2.visibility = View.GONE
                        hipsSdkDefaultDeviceContentRow3.visibility = View.GONE
                        hipsSdkDefaultDeviceContentRow4.visibility = View.GONE
                        hipsSdkDefaultDeviceContentRow5.visibility = View.GONE
                    } ?: run {
                        // A null currentTerminalDevice falls through to the not-found content. A
                        // non-null device is drawn in detail only once isTerminalInitialized is
                        // true.
                        currentTerminalDevice?.let {
                            if (isTerminalInitialized) {
                                hipsSdkDefaultDeviceStatus.visibility = View.GONE
                                hipsSdkDefaultDeviceProgress.visibility = View.GONE

                                hipsSdkDefaultDeviceIcon.visibility = View.VISIBLE
                                // The small spinner appears only when a serial is known and a
                                // pre-check is running. INVISIBLE keeps its space, so the layout
                                // does not jump as the spinner toggles.
                                hipsSdkDefaultDeviceStatusProgress.visibility =
                                    if (terminalSerial.isNotEmpty() && isPreCheckInProgress) {
                                        View.VISIBLE
                                    } else {
                                        View.INVISIBLE
                                    }

                                // While a pre-check runs, every action button is disabled, so no
                                // second request can start until the pre-check ends.
                                hipsSdkRefreshConnectionBtn.isEnabled = !isPreCheckInProgress

                                hipsSdkSwitchBtn.isEnabled = !isPreCheckInProgress

                                hipsSdkInjectKeyBtn.isEnabled = !isPreCheckInProgress

                                hipsSdkCheckUpdateBtn.isEnabled = !isPreCheckInProgress

                                hipsSdkActivationBtn.isEnabled = !isPreCheckInProgress

                                // With an empty serial the icon keeps whatever drawable it had
                                // before. Example: serial "2101…" gives the prefix "21", which
                                // picks the second model drawable. A prefix not in either list
                                // falls back to the placeholder.
                                if (terminalSerial.isNotEmpty()) {
                                    // The first two digits of the serial identify the terminal model
                                    hipsSdkDefaultDeviceIcon.setImageDrawable(
                                        AppCompatResources.getDrawable(
                                            requireContext(),
                                            when (terminalSerial.substring(0..1)) {
                                                "10", "11" -> R.drawable.miura_010
                                                "02", "20", "21" -> R.drawable.miura_020
                                                else -> R.drawable.hips_ui_settings_device_placeholder
                                            }
                                        )
                                    )
                                }
                                hipsSdkDefaultDeviceName.text = terminalName
                                hipsSdkDefaultDeviceAddress.text = terminalAddress
                                hipsSdkDefaultDeviceSerial.text = terminalSerial
                                hipsSdkDefaultDeviceSerial.visibility = View.VISIBLE
                                hipsSdkRefreshConnectionBtn.visibility = View.VISIBLE
                                // Used as an expression, this when must cover every ChargingStatus
                                // value. Example: a batteryLevel of 80 with Charging gives "80 %",
                                // which fills the first slot of the version_type string, and the
                                // charging label fills the second.
                                hipsSdkDefaultDeviceBattery.text = when (state.chargingStatus) {
                                    ChargingStatus.OnBattery -> getString(
                                        R.string.hips_sdk_ui_version_type,
                                        String.format("%d %%", batteryLevel),
                                        getString(R.string.hips_sdk_ui_on_battery)
                                    )
                                    ChargingStatus.Charging -> getString(
                                        R.string.hips_sdk_ui_version_type,
                                        String.format("%d %%", batteryLevel),
                                        getString(R.string.hips_sdk_ui_charging)
                                    )
                                    ChargingStatus.Charged -> getString(
                                        R.string.hips_sdk_ui_version_type,
                                        String.format("%d %%", batteryLevel),
                                        getString(R.string.hips_sdk_ui_charged)
                                    )
                                    ChargingStatus.Unknown -> getString(
                                        R.string.hips_sdk_ui_version_type,
                                        String.format("%d %%", batteryLevel),
                                        getString(R.string.hips_sdk_ui_unknown)
                                    )
                                }

                                // An activated terminal shows all five detail rows, its firmware
                                // and MPI versions, and the switch, key injection and update
                                // buttons. The activation button is hidden because there is
                                // nothing left to activate.
                                if (isTerminalActivated) {

                                    hipsSdkDefaultDeviceActivationStatus.apply {
                                        isEnabled = true
                                        text = getString(R.string.hips_sdk_ui_activation_status_activated)
                                    }
                                    hipsSdkDefaultDeviceFirmwareVersion.text = getString(
                                        R.string.hips_sdk_ui_version_type,
                                        terminalFirmwareVersion,
                                        terminalFirmwareType
                                    )
                                    hipsSdkDefaultDeviceMpiVersion.text = getString(
                                        R.string.hips_sdk_ui_version_type,
                                        terminalMpiVersion,
                                        terminalMpiType
                                    )
                                    hipsSdkDefaultDeviceContentRow1.visibility = View.VISIBLE
                                    hipsSdkDefaultDeviceContentRow2.visibility = View.VISIBLE
                                    hipsSdkDefaultDeviceContentRow3.visibility = View.VISIBLE
                                    hipsSdkDefaultDeviceContentRow4.visibility = View.VISIBLE
                                    hipsSdkDefaultDeviceContentRow5.visibility = View.VISIBLE

                                    hipsSdkSwitchBtn.visibility = View.VISIBLE
                                    hipsSdkInjectKeyBtn.visibility = View.VISIBLE
                                    hipsSdkCheckUpdateBtn.visibility = View.VISIBLE
                                    hipsSdkActivationBtn.visibility = View.GONE
                                    // The update button keeps the same click request; only its
                                    // label changes when isTerminalFirmwareAvailable reports new
                                    // firmware.
                                    hipsSdkCheckUpdateBtn.text = if (isTerminalFirmwareAvailable) {
                                        getString(R.string.hips_sdk_ui_software_update_available)
                                    } else {
                                        getString(R.string.hips_sdk_ui_check_updates)
                                    }
                                } else {
                                    logger.log(
                                        "HipsUiSettingsInteractor",
                                        "New state: 2 $isPreCheckInProgress"
                                    )
                                    hipsSdkDefaultDeviceActivationStatus.apply {
                                        isEnabled = false
                                        text = getString(R.string.hips_sdk_ui_activation_status_inactive)
                                    }
                                    // Without activation only the first three rows stay visible;
                                    // the version rows 4 and 5 are hidden.
                                    hipsSdkDefaultDeviceContentRow1.visibility = View.VISIBLE
                                    hipsSdkDefaultDeviceContentRow2.visibility = View.VISIBLE
                                    hipsSdkDefaultDeviceContentRow3.visibility =
                                        View.VISIBLE
                                    hipsSdkDefaultDeviceContentRow4.visibility = View.GONE
                                    hipsSdkDefaultDeviceContentRow5.visibility = View.GONE

                                    hipsSdkSwitchBtn.visibility = View.VISIBLE
                                    // The activation button is hidden during a pre-check and shown
                                    // again when it ends. The user can therefore start activation
                                    // only from a settled state.
                                    hipsSdkActivationBtn.visibility = if (isPreCheckInProgress) {
                                        logger.log(
                                            "HipsUiSettingsInteractor",
                                            "New state: View.GONE"
                                        )
                                        View.GONE
                                    } else {
                                        logger.log(
                                            "HipsUiSettingsInteractor",
                                            "New state: View.VISIBLE"
                                        )
                                        View.VISIBLE
                                    }
                                    hipsSdkCheckUpdateBtn.visibility = View.GONE
                                    hipsSdkInjectKeyBtn.visibility = View.GONE
                                }
                            } else {
                                // Before initialization, the large progress indicator replaces the
                                // device details and the status line reports the current pre-check
                                // phase. The icon is set VISIBLE and then INVISIBLE; the later
                                // value is the one that takes effect.
                                hipsSdkDefaultDeviceContent.visibility = View.VISIBLE
                                hipsSdkDefaultDeviceNotFoundContent.visibility = View.GONE

                                hipsSdkDefaultDeviceIcon.visibility = View.VISIBLE
                                hipsSdkDefaultDeviceProgress.visibility = View.VISIBLE
                                hipsSdkDefaultDeviceStatusProgress.visibility = View.INVISIBLE
                                hipsSdkDefaultDeviceName.text = terminalName
                                hipsSdkDefaultDeviceIcon.visibility = View.INVISIBLE
                                hipsSdkDefaultDeviceSerial.visibility = View.GONE
                                hipsSdkDefaultDeviceStatus.visibility = View.VISIBLE
                                hipsSdkInjectKeyBtn.visibility = View.GONE
                                hipsSdkCheckUpdateBtn.visibility = View.GONE
                                hipsSdkActivationBtn.visibility = View.GONE
                                hipsSdkRefreshConnectionBtn.visibility = View.GONE
                                hipsSdkDefaultDeviceContentRow1.visibility = View.GONE
                                hipsSdkDefaultDeviceContentRow2.visibility = View.GONE
                                hipsSdkDefaultDeviceContentRow3.visibility = View.GONE
                                hipsSdkDefaultDeviceContentRow4.visibility = View.GONE
                                hipsSdkDefaultDeviceContentRow5.visibility = View.GONE

                                // Only the listed PreCheckResult kinds change the status text. Any
                                // other kind, and any unlisted ConnectionResult, leaves the
                                // previous text in place.
                                when (preCheckResult) {
                                    is PreCheckResult.OnConnectionResult -> {
                                        when (preCheckResult.connectionResult) {
                                            is ConnectionResult.Connecting -> {
                                                hipsSdkDefaultDeviceStatus.text =
                                                    if (connectionAttempts == 0) {
                                                        getString(R.string.hips_sdk_ui_connecting)
                                                    } else {
                                                        getString(R.string.hips_sdk_ui_reconnecting, connectionAttempts)
                                                    }
                                            }
                                            is ConnectionResult.ConnectionRetry -> {
                                                // A retry always uses the reconnecting text with the
                                                // current attempt count, even when that count is
                                                // zero.
                                                hipsSdkDefaultDeviceStatus.text =
                                                    getString(R.string.hips_sdk_ui_reconnecting, connectionAttempts)
                                            }
                                            is ConnectionResult.Connected -> {
                                                hipsSdkDefaultDeviceStatus.text =
                                                    getString(R.string.hips_sdk_ui_connected)
                                            }
                                            else -> {}
                                        }
                                    }
                                    is PreCheckResult.Initializing -> {
                                        hipsSdkDefaultDeviceStatus.text =
                                            getString(R.string.hips_sdk_ui_terminal_settings_initializing)
                                    }
                                    is PreCheckResult.Synchronizing -> {
                                        hipsSdkDefaultDeviceStatus.text =
                                            getString(R.string.hips_sdk_ui_terminal_settings_synchronizing)
                                    }
                                    is PreCheckResult.Updating -> {
                                        hipsSdkDefaultDeviceStatus.text =
                                            getString(R.string.hips_sdk_ui_terminal_settings_updating)
                                    }
                                    is PreCheckResult.Refreshing -> {
                                        hipsSdkDefaultDeviceStatus.text =
                                            getString(R.string.hips_sdk_ui_terminal_settings_refreshing)
                                    }
                                    is PreCheckResult.Updated -> {
                                        hipsSdkDefaultDeviceStatus.text =
                                            getString(R.string.hips_sdk_ui_terminal_settings_updated)
                                    }
                                    is PreCheckResult.OfflineSyncInProgress -> {
                                        hipsSdkDefaultDeviceStatus.text =
                                            getString(R.string.hips_sdk_ui_offline_sync_in_progress)
                                    }
                                    is PreCheckResult.OfflineSyncComplete -> {
                                        hipsSdkDefaultDeviceStatus.text =
                                            getString(R.string.hips_sdk_ui_offline_sync_complete)
                                    }
                                    is PreCheckResult.Complete -> {
                                        // Complete blanks the status line instead of hiding it, so
                                        // the line keeps its space until initialization brings in
                                        // the detailed layout.
                                        hipsSdkDefaultDeviceStatus.text = ""
                                    }
                                    else -> {}
                                }
                            }
                        } ?: run {
                            // This is reached only when there is no connection error and no
                            // current device. The not-found block replaces the device content, and
                            // the buttons keep the state set by the last render.
                            hipsSdkDefaultDeviceNotFoundContent.visibility = View.VISIBLE
                            hipsSdkDefaultDeviceContent.visibility = View.GONE
                        }
                    }

                    // Runs for every non-null state, whichever device branch was drawn above.
                    hipsSdkVersion.text =
                        getString(R.string.hips_sdk_ui_sdk_version, state.sdkVersion)
                }
            }
        }
    }

    /**
     * Events are one-shot orders from the view model. Each navigation uses a generated direction
     * from this fragment, and the activation and parameter update dialogs also receive the bundle
     * carried by their event. A null or unknown event does nothing.
     */
    private fun handleEvent(event: HipsUiSettingsInteractor.Event?) {
        logger.log(TAG, "eventObservable $event")
        when (event) {
            is HipsUiSettingsInteractor.Event.OpenSelectDevice -> {
                val action = HipsUiSettingsFragmentDirections
                    .actionHipsUiSettingsFragmentToHipsUiSelectDeviceFragment()
                findNavController().navigate(action)
            }
            is HipsUiSettingsInteractor.Event.OpenForgetDevice -> {
                val action = HipsUiSettingsFragmentDirections
                    .actionHipsUiSettingsFragmentToHipsUiForgetDeviceDialog()
                findNavController().navigate(action)
            }
            is HipsUiSettingsInteractor.Event.OpenActivation -> {
                val action = HipsUiSettingsFragmentDirections
                    .actionHipsUiSettingsFragmentToHipsUiActivationDialog(
                        event.activationBundle
                    )
                findNavController().navigate(action)
            }
            is HipsUiSettingsInteractor.Event.HandleBackNavigation -> {
                // Runs the base class back handling, which this class's own override skips; back
                // navigation therefore happens only after the view model agrees.
                super.onBackPressCallback()
            }
            is HipsUiSettingsInteractor.Event.OpenParameterUpdate -> {
                val action = HipsUiSettingsFragmentDirections
                    .actionHipsUiSettingsFragmentToHipsUiParameterUpdateDialog(
                        event.paramUpdateBundle
                    )
                findNavController().navigate(action)
            }
            is HipsUiSettingsInteractor.Event.OpenInjectKeys -> {
                val action = HipsUiSettingsFragmentDirections
                    .actionHipsUiSettingsFragmentToHipsUiInjectKeysDialog()
                findNavController().navigate(action)
            }
            else -> { }
        }
    }

    /**
     * The tag marks this fragment's log lines; the nested device-state logs use their own literal
     * tag instead.
     */
    companion object {
        private const val TAG = "HipsUiSettingsFragment"
    }
}
