/*
 * Provides a Log instance tagged TerminalTippingSettingsViewModel, looked up on first access and
 * cached by the lazy delegate.
 */
package com.torlatro.sdk.feature.cardreader.models.settings

import com.torlatro.sdk.commons.util.Log

private val terminalTippingSettingsViewModelDelegate = lazy { Log["TerminalTippingSettingsViewModel"] }
internal val Log.Companion.TerminalTippingSettingsViewModel get() = terminalTippingSettingsViewModelDelegate.value
