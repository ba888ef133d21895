/*
 * Supplies the V3 predefined tipping view model's lazily cached logger and its keypad input length
 * cap.
 */
package com.torlatro.sdk.feature.cardreader.models.settings.v3

import com.torlatro.sdk.commons.util.Log

private val v3TippingPredefinedOptionsViewModelDelegate =
    lazy { Log["V3TippingPredefinedOptionsViewModel"] }
internal val Log.Companion.v3TippingPredefinedOptionsViewModel get() = v3TippingPredefinedOptionsViewModelDelegate.value

/**
 * Three characters allow values up to 999.
 */
internal const val MAX_INPUT_LENGTH = 3
