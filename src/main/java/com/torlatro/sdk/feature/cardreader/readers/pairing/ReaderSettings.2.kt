package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.util.Log

/**
 * The logger is created on the first access and then shared. The default `by lazy` synchronizes
 * that first access.
 */
val Log.Companion.ReaderSettings: Log by lazy { Log.get("ReaderSettings") }
