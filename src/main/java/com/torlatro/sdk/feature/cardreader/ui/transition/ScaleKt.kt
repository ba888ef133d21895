/*
 * Keys under which Scale records captured scale values in transition value maps.
 */
package com.torlatro.sdk.feature.cardreader.ui.transition

internal const val PROPNAME_SCALE_X = "zalsavel:transition:scale:x"
internal const val PROPNAME_SCALE_Y = "zalsavel:transition:scale:y"
