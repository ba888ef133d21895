/*
 * Joins the closeable pinpad link with reading Crone commands and writing data chunks.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CronePlainCommandReader
import java.io.Closeable

internal interface PinpadSocket : Closeable, CronePlainCommandReader, CharacteristicValueWriter
