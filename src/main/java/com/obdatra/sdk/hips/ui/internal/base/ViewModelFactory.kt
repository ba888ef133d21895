/*
 * Builds every view model of the hips UI from one shared set of dependencies: the core, a
 * scheduler provider, a context and a logger, all handed in once at construction.
 * ViewModelProvider calls create with the class it needs. The factory picks the matching branch,
 * builds a fresh interactor for that screen from the dependencies that interactor takes, and wraps
 * it in the view model together with the scheduler provider. Nothing is kept between calls, so
 * each call returns a new instance and any caching is left to ViewModelProvider.
 */
package com.obdatra.sdk.hips.ui.internal.base

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.obdatra.sdk.core.HipsCore
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.hips.ui.internal.view.inprogress.HipsUiInProgressInteractor
import com.obdatra.sdk.hips.ui.internal.view.inprogress.HipsUiInProgressViewModel
import com.obdatra.sdk.hips.ui.internal.view.loyaltycardread.HipsUiLoyaltyCardReadInteractor
import com.obdatra.sdk.hips.ui.internal.view.loyaltycardread.HipsUiLoyaltyCardReadViewModel
import com.obdatra.sdk.hips.ui.internal.view.payment.HipsUiPaymentInteractor
import com.obdatra.sdk.hips.ui.internal.view.payment.HipsUiPaymentViewModel
import com.obdatra.sdk.hips.ui.internal.view.selectdevice.HipsUiSelectDeviceInteractor
import com.obdatra.sdk.hips.ui.internal.view.settings.HipsUiSettingsInteractor
import com.obdatra.sdk.hips.ui.internal.view.settings.HipsUiSettingsViewModel
import com.obdatra.sdk.hips.ui.internal.view.settings.dialogs.activation.HipsUiActivationInteractor
import com.obdatra.sdk.hips.ui.internal.view.settings.dialogs.activation.HipsUiActivationViewModel
import com.obdatra.sdk.hips.ui.internal.view.settings.dialogs.forget_device.HipsUiForgetDeviceInteractor
import com.obdatra.sdk.hips.ui.internal.view.settings.dialogs.forget_device.HipsUiForgetDeviceViewModel
import com.obdatra.sdk.hips.ui.internal.view.settings.dialogs.inject_keys.HipsUiInjectKeysInteractor
import com.obdatra.sdk.hips.ui.internal.view.settings.dialogs.inject_keys.HipsUiInjectKeysViewModel
import com.obdatra.sdk.hips.ui.internal.view.settings.dialogs.paramupdate.HipsUiParameterUpdateInteractor
import com.obdatra.sdk.hips.ui.internal.view.settings.dialogs.paramupdate.HipsUiParameterUpdateViewModel
import com.obdatra.sdk.hips.ui.internal.view.settings.launcher.HipsUiSelectDeviceViewModel
import com.obdatra.sdk.hips.ui.internal.view.settingsdialogscreen.HipsUiSettingsDialogScreenInteractor
import com.obdatra.sdk.hips.ui.internal.view.settingsdialogscreen.HipsUiSettingsDialogScreenViewModel

/**
 * The same four instances are passed into every interactor and view model built here.
 */
internal class ViewModelFactory(
    private val hipsCore: HipsCore,
    private val schedulerProvider: SchedulerProvider,
    private val appContext: Context,
    private val logger: Logger,
) : ViewModelProvider.Factory {

    /**
     * The cast to T at the end is unchecked. It matches because each branch constructs exactly the
     * class that selected it, so a request for HipsUiPaymentViewModel returns a
     * HipsUiPaymentViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        when (modelClass) {
            // The payment interactor takes all four dependencies, including the scheduler provider
            // that the view model also receives separately.
            HipsUiPaymentViewModel::class.java ->
                HipsUiPaymentViewModel(
                    HipsUiPaymentInteractor(hipsCore, schedulerProvider, appContext, logger),
                    schedulerProvider
                )
            // The activation interactor gets only the core and the logger, as do the parameter
            // update, inject keys and forget device interactors below.
            HipsUiActivationViewModel::class.java ->
                HipsUiActivationViewModel(
                    HipsUiActivationInteractor(hipsCore, logger),
                    schedulerProvider
                )
            // The settings interactor also takes all four, but in a different order from the
            // payment interactor, so keep each constructor's own order when adding parameters.
            HipsUiSettingsViewModel::class.java ->
                HipsUiSettingsViewModel(
                    HipsUiSettingsInteractor(hipsCore, appContext, schedulerProvider, logger),
                    schedulerProvider
                )
            // The in-progress interactor takes the context and the logger but no scheduler
            // provider, and the settings dialog screen interactor does the same.
            HipsUiInProgressViewModel::class.java ->
                HipsUiInProgressViewModel(
                    HipsUiInProgressInteractor(hipsCore, logger, appContext),
                    schedulerProvider
                )
            // The select device interactor is built from the core alone.
            HipsUiSelectDeviceViewModel::class.java ->
                HipsUiSelectDeviceViewModel(HipsUiSelectDeviceInteractor(hipsCore), schedulerProvider)
            HipsUiParameterUpdateViewModel::class.java ->
                HipsUiParameterUpdateViewModel(HipsUiParameterUpdateInteractor(hipsCore, logger), schedulerProvider)
            HipsUiInjectKeysViewModel::class.java ->
                HipsUiInjectKeysViewModel(
                    HipsUiInjectKeysInteractor(hipsCore, logger),
                    schedulerProvider
                )
            HipsUiLoyaltyCardReadViewModel::class.java ->
                HipsUiLoyaltyCardReadViewModel(
                    HipsUiLoyaltyCardReadInteractor(hipsCore, schedulerProvider, appContext, logger),
                    schedulerProvider
                )
            HipsUiForgetDeviceViewModel::class.java ->
                HipsUiForgetDeviceViewModel(
                    HipsUiForgetDeviceInteractor(hipsCore, logger),
                    schedulerProvider
                )
            // This is the last supported branch. A new view model needs its own branch before the
            // else, or asking the factory for it throws IllegalArgumentException.
            HipsUiSettingsDialogScreenViewModel::class.java ->
                HipsUiSettingsDialogScreenViewModel(
                    HipsUiSettingsDialogScreenInteractor(hipsCore, appContext, logger),
                    schedulerProvider
                )
            else -> throw IllegalArgumentException("ViewModel $modelClass is not supported by this factory.")
        } as T
}
