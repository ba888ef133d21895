/*
 * Declares the bonding timeout in seconds as a package-level constant.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

const val BONDING_TIMEOUT_SEC = 15L
