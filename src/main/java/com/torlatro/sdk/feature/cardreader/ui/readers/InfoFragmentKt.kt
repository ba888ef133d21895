/*
 * Lazily creates a single logger tagged InfoFragment and exposes it as Log.infoFragment.
 */
@file:JvmName("InfoFragmentKt")

package com.torlatro.sdk.feature.cardreader.ui.readers

import com.torlatro.sdk.commons.util.Log

private val infoFragmentDelegate = lazy { Log["InfoFragment"] }

/**
 * A SDK log wrapper.
 */
internal val Log.Companion.infoFragment: Log
    get() = infoFragmentDelegate.value
