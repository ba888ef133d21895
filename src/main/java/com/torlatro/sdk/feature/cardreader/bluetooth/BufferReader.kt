/*
 * Marker handed out by a DataBuffer to identify one consumer.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

internal interface BufferReader {
}
