package com.torlatro.sdk.feature.cardreader.ui.readers

/**
 * Header, footer and reader row types; each value must be distinct.
 */
private const val VIEW_TYPE_HEADER = 0
private const val VIEW_TYPE_FOOTER = 1
private const val VIEW_TYPE_READER = 2
