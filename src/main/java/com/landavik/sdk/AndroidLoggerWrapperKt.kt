/*
 * Holds tag names, compiled into class AndroidLoggerWrapperKt, where Java sees them as static
 * fields. AndroidFilteredLogger lists them in ignoredTags, so Debug output under these tags is
 * suppressed. Each value must equal, case included, the tag string the logging code passes.
 */
@file:JvmName("AndroidLoggerWrapperKt")

package com.landavik.sdk

const val LogFilterTagProtocol = "Protocol"

const val LogFilterTagMessageDataFactory = "MessageDataFactory"

const val LogFilterTagDigitaxTaximeterClient = "DigitaxTaximeterClient"

const val LogFilterTagDigitaxTaximeterAPI = "DigitaxTaximeterAPI"

const val LogFilterTagDispatcher = "RequestResponseDispatcher"

const val LogFilterTagEventSubscriberManager = "EventSubscriberManagerImpl"

const val LogFilterTagDebugPrintObject = "debugPrintObject"

const val LogFilterTagPacket = "PACKET"

const val LogFilterTagMessage = "MESSAGE"

const val LogFilterTagDigitaxHTTPClient = "DigitaxHTTPClient"

const val LogFilterTagMessageBodyMapper = "MessageBodyMapper"

const val LogFilterTagShiftService = "ShiftService"

const val LogFilterTagTripService = "TripService"
