package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import com.torlatro.sdk.commons.util.Log

/**
 * The logger is created on first access and then reused for the whole file.
 */
private val presentCardFragmentDelegate =
    lazy { Log.get("PresentCardFragment") }

private val Log.Companion.presentCardFragment
    get() = presentCardFragmentDelegate.value
