/*
 * Lazily creates the shared logger, tagged ReaderModelPicker, that records the picker's
 * transitions.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.util.Log

val Log.Companion.readerModelPicker: Log by lazy { Log.get("ReaderModelPicker") }
