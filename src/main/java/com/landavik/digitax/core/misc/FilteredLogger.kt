/*
 * Drops log records whose tag is in a blocklist and prefixes the remaining tags before passing
 * them to a parent logger. The level threshold is shared with the parent. Level checks happen in
 * the inherited checkAndLog before log is reached.
 */
package com.landavik.digitax.core.misc

class FilteredLogger(private val parentLogger: BaseLogger) : BaseLogger {

    /**
     * Collection of tags to be excluded from logging.
     */
    val excludeTags =
        mutableListOf(
            "Protocol",
            "MessageDataFactory",
            "MessageFactory",
            "MessageMapper",
            "DigitaxTaximeterClient",
            "RequestResponseDispatcher",
            "DigitaxTaximeterClient",
            "DigitaxTaximeterAPI",
            "EventSubscriberManagerImpl",
            "debugPrintObject",
            "MESSAGE",
            "DigitaxHTTPClient",
            "MessageBodyMapper",
            "ShiftService",
            "TripService",
            "Retry",
            "BleProtocol",
            "ConnectionFlow"
        )

    override var currentLogLevel: Logger.Level
        get() = parentLogger.currentLogLevel
        set(value) {
            parentLogger.currentLogLevel = value
        }

    /**
     * Filters out tags meant to be excluded from logging.
     */
    override fun log(logLevel: Logger.Level, tag: String, str: String) {
        // Uses an exact, case-sensitive match against a list that can be changed at runtime. For
        // example, tag Trip is forwarded as Taximeter.Trip, while Retry is dropped.
        if (excludeTags.contains(tag)) return
        parentLogger.log(logLevel, "Taximeter.$tag", str)
    }
}
