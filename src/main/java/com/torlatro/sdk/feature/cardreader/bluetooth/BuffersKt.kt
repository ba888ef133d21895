@file:JvmName("BuffersKt")

package com.torlatro.sdk.feature.cardreader.bluetooth

/**
 * Both values are file-private, so only code in this file can use them.
 */
private const val INITIAL_CHUNCKS_COUNT = 10
private const val WRITE_TIMEOUT_SEC = 10L
