package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

internal val Log.Companion.readerConfigurator: Log by lazy { Log.get("ReaderConfigurator") }

/**
 * The configuration endpoint of the card payment service; the reader model is told by the
 * identifier in the request.
 */
internal fun configurationUrl(model: ReaderModel): String = "datecs/configuration"
