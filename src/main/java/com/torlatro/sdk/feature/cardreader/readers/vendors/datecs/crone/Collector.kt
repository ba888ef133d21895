/*
 * Holds a file-private constant for the six-byte frame header size.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

private const val CRONE_HEADER_SIZE = 6
