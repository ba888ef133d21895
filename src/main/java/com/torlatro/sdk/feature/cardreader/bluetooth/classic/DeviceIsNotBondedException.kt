/*
 * Signals that a classic Bluetooth device must be bonded before use.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.classic

import java.io.IOException

class DeviceIsNotBondedException : IOException("Bluetooth device is not bonded. Only low energy devices can work without bonding")
