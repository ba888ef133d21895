/*
 * Declares file-private timeouts in seconds for an SDP request and bonding.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.classic

private const val SDP_REQUEST_TIMEOUT_SEC: Long = 30
private const val BONDING_TIMEOUT_SEC: Long = 40
