/*
 * Key under which SlideIn records a view's captured translationY.
 */
package com.torlatro.sdk.feature.cardreader.ui.transition

internal const val PROPNAME_TRANSLATION = "zalsavel:transition:translation:value"
