package com.torlatro.sdk.feature.cardreader.ui.readers

/**
 * View types for the reader info list; each value must be distinct.
 */
private const val VIEW_TYPE_DETAIL_TEXT = 0
private const val VIEW_TYPE_INFO_PRESENTATION = 1
private const val VIEW_TYPE_UPDATING = 2
private const val ZALSAVEL_NAME_PREFIX = "zalsaVel"
