/*
 * Private constants: a send timeout of 10000 and a container header size of 6.
 */
@file:JvmName("ReaderTransportKt")

package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

private const val SEND_TIMEOUT = 10000L
private const val CONTAINER_HEADER_SIZE = 6
