package com.torlatro.sdk.feature.qrc.venmo

import android.content.Context
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.qrc.Qrc
import com.torlatro.sdk.feature.qrc.storage.ActivationStorage

private const val PREFERENCES_NAME = "zalsavel-venmo-qrc-sdk"

/**
 * Must be assigned before its first read; reading it earlier throws
 * UninitializedPropertyAccessException.
 */
internal lateinit var delegate: VenmoQrcFeatureDelegate

internal fun activationStorage(context: Context) = ActivationStorage.create(context, PREFERENCES_NAME)

/**
 * Venmo work runs on the shared Qrc events loop.
 */
internal val EventsLoop.Companion.VenmoQrc by lazy { EventsLoop.Qrc }

internal val Log.Companion.VenmoQrc by lazy { Log.get("VenmoQrc") }
