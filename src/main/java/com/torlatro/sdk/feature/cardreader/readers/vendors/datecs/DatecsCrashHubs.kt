package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.util.Log

/**
 * Where a V2 reader reports that it came up configured and ready, for reading in the log.
 */
internal object DatecsV2CrashHub {
    private val logger by lazy { Log.get("DatecsV2CrashHub") }

    fun onReaderReady(address: String) = logger.d("Reader $address is ready")
}

/**
 * Where a V3 reader reports that it came up configured and ready, for reading in the log.
 */
internal object DatecsV3CrashHub {
    private val logger by lazy { Log.get("DatecsV3CrashHub") }

    fun onReaderReady(address: String) = logger.d("Reader $address is ready")
}
