/*
 * Logs through android.util.Log, prefixing every tag with "Taximeter.". Debug messages whose tag
 * is in ignoredTags are dropped, while Info, Warning and Error messages are always written.
 */
package com.landavik.sdk

import android.util.Log

import com.landavik.digitax.core.misc.Logger

class AndroidFilteredLogger : Logger {

    /**
     * This list is public and mutable, so the filter can change at run time.
     * DigitaxTaximeterClient appears twice; contains is unaffected, but one remove call drops only
     * one copy.
     */
    val ignoredTags = mutableListOf(
        LogFilterTagProtocol,
        LogFilterTagMessageDataFactory,
        "MessageFactory",
        "MessageMapper",
        LogFilterTagDigitaxTaximeterClient,
        LogFilterTagDispatcher,
        LogFilterTagDigitaxTaximeterClient,
        LogFilterTagDigitaxTaximeterAPI,
        LogFilterTagEventSubscriberManager,
        LogFilterTagDebugPrintObject,
        LogFilterTagPacket,
        LogFilterTagMessage,
        LogFilterTagDigitaxHTTPClient,
        LogFilterTagMessageBodyMapper,
        LogFilterTagShiftService,
        LogFilterTagTripService,
        "Retry",
        "BleProtocol",
        "ConnectionFlow"
    )

    override fun log(level: Logger.Level, tag: String, str: String) {
        val logTag = "Taximeter.$tag"

        when (level) {
            Logger.Level.Debug -> {
                // The check matches the raw tag exactly, before the prefix is added, and is
                // case-sensitive.
                if (!ignoredTags.contains(tag)) {
                    Log.d(logTag, str)
                }
            }
            Logger.Level.Info -> Log.i(logTag, str)
            Logger.Level.Warning -> Log.w(logTag, str)
            Logger.Level.Error -> Log.e(logTag, str)
        }
    }
}
