/*
 * Provides a Log instance tagged TippingSettingsViewModel, looked up once on first access and then
 * cached.
 */
package com.torlatro.sdk.feature.cardreader.models.settings

import com.torlatro.sdk.commons.util.Log

private val tippingSettingsViewModelDelegate = lazy { Log["TippingSettingsViewModel"] }
internal val Log.Companion.TippingSettingsViewModel get() = tippingSettingsViewModelDelegate.value
