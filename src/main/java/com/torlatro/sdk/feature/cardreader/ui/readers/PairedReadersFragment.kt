package com.torlatro.sdk.feature.cardreader.ui.readers

/**
 * Match the adapter's literal view types 0 and 1.
 */
private const val VIEW_TYPE_HEADER = 0
private const val VIEW_TYPE_READER = 1
private const val ZALSAVEL_NAME_PREFIX = "zalsaVel"
