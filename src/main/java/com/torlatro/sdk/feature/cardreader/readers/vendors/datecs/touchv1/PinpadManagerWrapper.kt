package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

internal const val METADATA_KEY_NAME = "com.torlatro.sdk.feature.cardreader.sdk.touch_areas"
/**
 * Poll interval for turning the pinpad on, and the longest single sleep.
 */
internal const val PINPAD_INTERVAL_MS: Long = 500
