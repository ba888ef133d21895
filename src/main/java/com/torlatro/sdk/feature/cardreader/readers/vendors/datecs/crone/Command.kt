/*
 * Holds a file-private constant naming the six-byte command header size.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

private const val HEADER_SIZE = 6
