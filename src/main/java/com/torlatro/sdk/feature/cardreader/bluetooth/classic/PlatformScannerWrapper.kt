/*
 * Declares a scanner contract with start, which returns a Boolean, and stop.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.classic

interface PlatformScannerWrapper {
    
    fun start(): Boolean
    fun stop()
}
