/*
 * Integer states used by the connection and bonding locks. Bonding skips 2, so its failed value
 * equals the connection failed value of 3.
 */
@file:JvmName("PeripheralKt")

package com.torlatro.sdk.feature.cardreader.bluetooth

internal const val CONNECTION_STATE_IDLE = 0
internal const val CONNECTION_STATE_TRYING_TO_CONNECT = 1
internal const val CONNECTION_STATE_CONNECT = 2
internal const val CONNECTION_STATE_FAILED = 3

internal const val BONDING_STATE_IDLE = 0
internal const val BONDING_STATE_TRYING_TO_BOND = 1
internal const val BONDING_STATE_FAILED = 3
