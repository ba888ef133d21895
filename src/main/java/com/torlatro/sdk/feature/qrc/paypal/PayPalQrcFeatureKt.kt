/*
 * Module-level wiring for PayPal QR-code: its events loop, logger, preferences-backed activation
 * storage and a mutable delegate reference.
 */
package com.torlatro.sdk.feature.qrc.paypal

import android.content.Context
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.qrc.Qrc
import com.torlatro.sdk.feature.qrc.storage.ActivationStorage
import com.torlatro.sdk.feature.qrc.storage.create

/**
 * Reuses the Qrc events loop, resolved on first access.
 */
internal val EventsLoop.Companion.PayPalQrc: EventsLoop by lazy { EventsLoop.Qrc }

private const val PREFERENCES_NAME = "zalsavel-paypal-qrc-sdk"

internal var delegate: PayPalQrcFeatureDelegate? = null

val Log.Companion.PayPalQrc: Log by lazy { Log["PayPalQrc"] }

internal fun activationStorage(context: Context) = ActivationStorage.create(context, PREFERENCES_NAME)
