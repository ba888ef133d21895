/*
 * Holds the digit limit for typed tipping options and a lazily created, tagged logger for the
 * predefined options view model.
 */
@file:JvmName("TerminalTippingPredefinedOptionsViewModelKt")

package com.torlatro.sdk.feature.cardreader.models.settings

import com.torlatro.sdk.commons.util.Log

/**
 * With 12 already typed, a digit key makes 123, but a double zero key is ignored.
 */
internal const val MAX_INPUT_LENGTH = 3

private val terminalTippingPredefinedOptionsViewModelDelegate =
    lazy { Log.get("TerminalTippingPredefinedOptionsViewModel") }

/**
 * Logger for the [TerminalTippingPredefinedOptionsViewModel].
 */
val Log.Companion.TerminalTippingPredefinedOptionsViewModel by terminalTippingPredefinedOptionsViewModelDelegate
