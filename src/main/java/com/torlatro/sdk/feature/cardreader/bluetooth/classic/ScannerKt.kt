/*
 * Declares scanner state codes: stopped 0, stopping 1, working 2.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.classic

private const val SCANNER_STATE_STOPPED = 0
private const val SCANNER_STATE_STOPPING = 1
private const val SCANNER_STATE_WORKING = 2
