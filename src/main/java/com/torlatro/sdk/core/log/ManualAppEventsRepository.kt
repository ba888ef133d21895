/*
 * Keeps, for each user id, the time of the last device-log request acted on.
 */
package com.torlatro.sdk.core.log

internal interface ManualAppEventsRepository {

    fun getLastManualEvent(userUuid: String, defaultValue: Long): Long

    fun setLastManualEvent(userUuid: String, value: Long)
}
