/*
 * Shows a confirmation dialog for removing the device. It cannot be dismissed by back or outside
 * taps, and it keeps the screen on while its view exists. Confirm clicks become Confirm requests
 * for HipsUiForgetDeviceViewModel, whose interactor removes the device. On an OnDeviceForgotten
 * event the dialog sets a reload result and navigates up, while Cancel navigates up directly. The
 * binding lives only between onCreateView and onDestroyView, and observeViewModel runs from
 * onViewCreated inside that span.
 */
package com.obdatra.sdk.hips.ui.internal.view.settings.dialogs.forget_device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.obdatra.sdk.hips.ui.databinding.DialogFragmentHipsUiForgetDeviceBinding
import com.obdatra.sdk.hips.ui.internal.HipsSdkUi
import com.obdatra.sdk.hips.ui.internal.base.BaseDialogFragment
import com.jakewharton.rxbinding4.view.clicks
import io.reactivex.rxjava3.core.Observable

internal class HipsUiForgetDeviceDialog : BaseDialogFragment() {

    private val logTag = "HipsUiForgetDeviceDialog"

    private val viewModelFactory by lazy {
        HipsSdkUi.instance.viewModelFactory
    }
    private val viewModel by lazy {
        ViewModelProvider(this, viewModelFactory)[HipsUiForgetDeviceViewModel::class.java]
    }

    /**
     * Non-null only from onCreateView to onDestroyView; the !! uses in observeViewModel depend on
     * that.
     */
    private var binding: DialogFragmentHipsUiForgetDeviceBinding? = null

    private fun observeViewModel() {
        // Nothing subscribes to these clicks until addObserver below passes the stream to the
        // interactor.
        val dialogRequestObservable: Observable<HipsUiForgetDeviceInteractor.Request> =
            binding!!
                .hipsSdkForgetDeviceConfirmBtn.clicks()
                .map { HipsUiForgetDeviceInteractor.Request.Confirm }

        binding!!.hipsSdkForgetDeviceCancelBtn.setOnClickListener {
            findNavController().navigateUp()
        }

        viewModel.observeState
            .observe(viewLifecycleOwner) { state ->
                logger.log(
                    logTag,
                    "stateObservable $state"
                )
            }

        viewModel.observeEvent
            .observe(viewLifecycleOwner) { event ->
                logger.log(
                    logTag,
                    "eventObservable $event"
                )

                // The interactor publishes this only for a DefaultDeviceRemoved result, so a
                // failed removal leaves the dialog open.
                when (event) {
                    is HipsUiForgetDeviceInteractor.Event.OnDeviceForgotten -> {
                        setResultReload()
                        findNavController().navigateUp()
                    }
                }
            }

        viewModel.addObserver(dialogRequestObservable)
    }

    // region Fragment Lifecycle

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        isCancelable = false
        dialog?.setCanceledOnTouchOutside(false)
        val view = DialogFragmentHipsUiForgetDeviceBinding.inflate(inflater, container, false)
        binding = view
        return view.root
    }

    override fun onDestroyView() {
        // Undoes the flag added in onViewCreated.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        observeViewModel()
    }

    // endregion

}
