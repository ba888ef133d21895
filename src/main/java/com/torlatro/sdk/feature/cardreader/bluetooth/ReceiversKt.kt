/*
 * Two link state codes: connected is 1 and disconnected is 2.
 */
@file:JvmName("ReceiversKt")

package com.torlatro.sdk.feature.cardreader.bluetooth

const val LINK_STATE_CONNECTED = 1

const val LINK_STATE_DISCONNECTED = 2
