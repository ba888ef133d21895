package com.torlatro.sdk.feature.cardreader.models.settings.v3

import com.torlatro.sdk.commons.util.Log

/**
 * Created on first use, then shared by every V3 tipping settings view model.
 */
private val v3TippingSettingsViewModelDelegate = lazy { Log["V3TippingSettingsViewModel"] }
internal val Log.Companion.V3TippingSettingsViewModel get() = v3TippingSettingsViewModelDelegate.value
