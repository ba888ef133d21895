package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import java.util.concurrent.TimeUnit

internal val Log.Companion.readerConfigurator: Log by lazy { Log.get("ReaderConfigurator") }

/**
 * The configuration endpoint of the card payment service; the reader model is told by the
 * identifier in the request.
 */
internal fun configurationUrl(model: ReaderModel): String = "datecs/configuration"

/**
 * A stored configuration is used again for one day, and only for the reader software it was made
 * for.
 */
private val CONFIGURATION_MAX_AGE_MS = TimeUnit.DAYS.toMillis(1)

/**
 * Every Datecs model keeps its configuration between connections, so a current stored one spares
 * the backend round trip.
 */
internal val ReaderModel.canSkipConfiguration: Boolean
    get() = true

internal fun ReaderConfiguration.isUpToDate(now: Long, software: ReaderSoftwareInfo): Boolean =
    now - timestamp in 0 until CONFIGURATION_MAX_AGE_MS &&
        softwareVersion == software.softwareVersionName &&
        firmwareVersion == software.firmwareVersion
