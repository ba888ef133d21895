/*
 * Reports taximeter health as whether its Bluetooth socket is responsive.
 */
package com.landavik.sdk

data class TaximeterHealth(
    val bluetoothSocketResponsive: Boolean,
)
