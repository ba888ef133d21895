/*
 * A classic Bluetooth service that also receives link-state changes from its peripheral.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.classic

import com.torlatro.sdk.feature.cardreader.bluetooth.Service

internal interface ClassicService : Service {
    fun onLinkStateChanged(state: Int)
}
