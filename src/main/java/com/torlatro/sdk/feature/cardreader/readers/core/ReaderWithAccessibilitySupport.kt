/*
 * Supplies accessibility modes through a function, so each read calls it.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

internal interface ReaderWithAccessibilitySupport {

    val modes: () -> List<AccessibilityModeType>
}
