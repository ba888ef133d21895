/*
 * Shows the bonded terminal devices so the user can pick one. On view creation it sets up the
 * toolbar and attaches the list adapter. It sends the view model two inputs: the adapter's
 * selections, mapped to DeviceSelected requests, and a single GetBondedDevices request. State
 * updates refill the list, and an OnDeviceSelected event navigates back up. The view binding lives
 * only between onCreateView and onDestroyView.
 */
package com.obdatra.sdk.hips.ui.internal.view.settings.launcher

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.obdatra.sdk.core.internal.model.TerminalDevice
import com.obdatra.sdk.hips.ui.R
import com.obdatra.sdk.hips.ui.databinding.FragmentHipsSdkUiSelectDeviceBinding
import com.obdatra.sdk.hips.ui.internal.HipsSdkUi
import com.obdatra.sdk.hips.ui.internal.base.BaseFragment
import com.obdatra.sdk.hips.ui.internal.base.ViewModelFactory
import com.obdatra.sdk.hips.ui.internal.ext.initToolbar
import com.obdatra.sdk.hips.ui.internal.view.selectdevice.HipsUiSelectDeviceInteractor
import com.obdatra.sdk.hips.ui.internal.view.selectdevice.HipsUiSelectDeviceListAdapter

import io.reactivex.rxjava3.core.Observable

class HipsUiSelectDeviceFragment : BaseFragment() {

    /**
     * Non-null only while the view exists; cleared in onDestroyView so the fragment does not hold
     * views after they are destroyed.
     */
    private var binding: FragmentHipsSdkUiSelectDeviceBinding? = null

    /**
     * Created with the fragment, so the same adapter is reused if the view is recreated.
     */
    private val deviceListAdapter = HipsUiSelectDeviceListAdapter()

    private val viewModelFactory: ViewModelFactory by lazy {
        HipsSdkUi
            .instance
            .viewModelFactory
    }

    /**
     * Scoped to this fragment through the shared factory. It is first built on access in
     * observeViewModel, after the view exists.
     */
    private val viewModel: HipsUiSelectDeviceViewModel by lazy {
        ViewModelProvider(
            this,
            viewModelFactory
        ).get(HipsUiSelectDeviceViewModel::class.java)
    }

    private val logTag: String = this::class.java.simpleName

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = FragmentHipsSdkUiSelectDeviceBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Relies on onCreateView having set the binding just before.
        val binding = binding!!

        val toolbar: Toolbar = binding.hipsSdkSelectDeviceToolbar.root
        initToolbar(
            toolbar,
            R.string.hips_sdk_ui_select_bonded_device,
            backEnabled = true
        )

        // Observers and the selection stream are attached before the bonded-device request is
        // published.
        observeViewModel()

        binding.hipsSdkSelectDeviceList.adapter = deviceListAdapter

        // Asks once for the bonded devices each time the view is created.
        viewModel.addObserver(
            Observable.just(HipsUiSelectDeviceInteractor.Request.GetBondedDevices)
        )
    }

    private fun observeViewModel() {
        // Each device the adapter emits becomes a DeviceSelected request.
        val requests: Observable<HipsUiSelectDeviceInteractor.Request> =
            deviceListAdapter
                .observable
                .map { toDeviceSelectedRequest(it) }

        viewModel.addObserver(requests)

        // Both observers are bound to the view lifecycle, so they stop when the view is destroyed.
        viewModel
            .observeState
            .observe(viewLifecycleOwner) { state -> onStateChanged(this, state) }

        viewModel
            .observeEvent
            .observe(viewLifecycleOwner) { event -> onEventReceived(this, event) }
    }

    /**
     * These helpers take the fragment explicitly and reach its private members through apply.
     */
    companion object {
        private fun toDeviceSelectedRequest(
            device: TerminalDevice
        ): HipsUiSelectDeviceInteractor.Request {
            return HipsUiSelectDeviceInteractor.Request.DeviceSelected(device)
        }

        private fun onStateChanged(
            fragment: HipsUiSelectDeviceFragment,
            state: HipsUiSelectDeviceInteractor.State?
        ) {
            fragment.apply {
                logger.log(
                    logTag,
                    "stateObservable $state"
                )

                // A null state is only logged; the list is left as it was.
                state?.apply {
                    deviceListAdapter.submitList(bondedDeviceList)
                }
            }
        }

        private fun onEventReceived(
            fragment: HipsUiSelectDeviceFragment,
            event: HipsUiSelectDeviceInteractor.Event?
        ) {
            fragment.apply {
                logger.log(
                    logTag,
                    "eventObservable $event"
                )

                // Other event types are only logged.
                if (event is HipsUiSelectDeviceInteractor.Event.OnDeviceSelected) {
                    // Leaves the screen once the interactor confirms the selection.
                    findNavController().navigateUp()
                }
            }
        }
    }
}
