/*
 * Pairs the prepared text with its line count as one immutable value.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

internal data class PrepareTextResult(val text: String, val lineCount: Int)
