package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.util.Log

/**
 * Logger tagged DatecsReaderV1, created lazily on first access.
 */
internal val Log.Companion.DatecsReaderV1 by lazy { Log.get("DatecsReaderV1") }
