@file:JvmName("V3ReaderBetaFlagManagerKt")

package com.torlatro.sdk.feature.cardreader.readers.pairing

/**
 * A beta flag used to enable or disable support of the new V3 Reader feature.
 */
internal const val BETA_FLAG_V3_READER = "android-v3reader-GA-2"
