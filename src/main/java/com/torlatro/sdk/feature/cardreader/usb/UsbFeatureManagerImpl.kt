/*
 * Turns a stream of enabled beta-feature names into three boolean flags, each true while its name
 * is in the current set. The class is its own coroutine scope on the IO dispatcher, and each flag
 * is collected eagerly from construction on.
 */
package com.torlatro.sdk.feature.cardreader.usb

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

internal class UsbFeatureManagerImpl(
    ioDispatcher: CoroutineDispatcher,
    betaFeatures: StateFlow<Set<String>>
) : UsbFeatureManager, CoroutineScope {
    /**
     * The fresh Job keeps this scope apart from any caller's scope, and nothing in this class
     * cancels it.
     */
    override val coroutineContext: CoroutineContext = ioDispatcher + Job()

    /**
     * This flag starts as true, unlike the other two, so it reads enabled until the first set
     * arrives.
     */
    override val usbTransportFeature: StateFlow<Boolean> = betaFeatures
        .map { FEATURE_USB_TRANSPORT in it }
        .stateIn(this, SharingStarted.Eagerly, true)

    override val usbTransportFeatureV2: StateFlow<Boolean> = betaFeatures
        .map { FEATURE_USB_TRANSPORT_V2 in it }
        .stateIn(this, SharingStarted.Eagerly, false)

    /**
     * The literal equals FEATURE_USB_DOCK_TRANSPORT, which is file-private to another file and not
     * visible here.
     */
    override val dockTransportFeature: StateFlow<Boolean> = betaFeatures
        .map { "payments-sdk-android-cardreader-usb-dock-transport" in it }
        .stateIn(this, SharingStarted.Eagerly, false)
}
