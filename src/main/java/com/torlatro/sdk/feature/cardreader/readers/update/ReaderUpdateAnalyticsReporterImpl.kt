/*
 * Turns card reader state transitions into firmware-update analytics events. report compares the
 * previous and new CardReaderState in a first-match-wins when and emits Started, StartedReboot,
 * Finished or Failed. dispatch then builds a Gdp event from the reader details plus an optional
 * reason, progress, elapsed seconds and power-save flag. A Session id ties together every event of
 * one update attempt and is renewed on each Started. updateStartTimeInElapsedRealtime is set at
 * that same moment and is the base for the elapsed times in later events; it holds 0 until the
 * first Started.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.content.Context
import android.os.PowerManager
import androidx.annotation.GuardedBy
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.ReaderSoftwareUpdateState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.extensions.toAnalyticsConnectionType
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.meta.Platform
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.TimeUnit

internal class ReaderUpdateAnalyticsReporterImpl(
    private val analytics: Analytics,
    private val context: Context,
    private val reader: Reader,
) : ReaderUpdateAnalyticsReporter {

    /**
     * Holds the update session id. Reads and renewals both lock on the Session instance, so a read
     * racing invalidate gets either the whole old id or the whole new one.
     */
    internal class Session {
        @GuardedBy("this")
        private var _id: UUID = UUID.randomUUID()
        val id: String get() = synchronized(this) { _id }.toString()
        fun invalidate() = synchronized(this) { _id = UUID.randomUUID() }
    }

    private val session = Session()

    /**
     * The as? cast gives null when the service lookup does not return a PowerManager, and
     * isPowerSaveMode then reports false.
     */
    private val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager

    /**
     * Elapsed-realtime milliseconds at which the current update started, copied from the
     * InProgress state when Started fires. The reboot and failure branches subtract it to get
     * durations.
     */
    internal var updateStartTimeInElapsedRealtime = 0L

    /**
     * A null optional argument leaves its key out of the payload entirely instead of writing a
     * JSON null, so events differ in which keys they carry.
     */
    private fun dispatch(
        action: String,
        info: CardReaderInfo,
        reason: String? = null,
        progress: Double? = null,
        time: Long? = null,
        isLowPowerMode: Boolean? = null,
    ) = analytics.dispatch(
        event = Gdp.Event(
            domain = DOMAIN,
            subdomain = SUBDOMAIN,
            page = PAGE,
            action = action,
            eventVariables = JSONObject().apply {
                put(KEY_SESSION_ID, session.id)
                put(KEY_READER_IDENTIFIER, info.model.identifier(info.capabilities))
                put(KEY_READER_SERIAL_NUMBER, info.serial)
                put(KEY_READER_SOFTWARE_VERSION, info.software.softwareVersionName)
                put(KEY_READER_FIRMWARE_VERSION, info.software.firmwareVersion)
                put(KEY_READER_BLUETOOTH_VERSION, info.software.bluetoothVersion)
                put(KEY_SDK_VERSION, "2.24.2")
                if (reason != null) {
                    put(KEY_REASON, reason)
                }
                if (progress != null) {
                    put(KEY_PROGRESS, progress)
                }
                if (time != null) {
                    put(KEY_ELAPSED_TIME, time)
                }
                if (isLowPowerMode != null) {
                    put(KEY_LOW_POWER_MODE_ENABLED, isLowPowerMode)
                }
                // The connection type is added only when the reader maps to one.
                reader.toAnalyticsConnectionType()?.also { type ->
                    put(KEY_READER_CONNECTION_TYPE, type)
                }
            }
        )
    )

    private fun isPowerSaveMode() = powerManager?.isPowerSaveMode ?: false

    /**
     * This when is exhaustive and has no else, so adding an UpdateReaderError case stops it
     * compiling until that case gets a name here.
     */
    private fun toReasonDescription(error: UpdateReaderError) = when (error) {
        UpdateReaderError.EmptyDescriptor -> "EmptyDescriptor"
        UpdateReaderError.EmptyResponse -> "EmptyResponse"
        UpdateReaderError.BackendError -> "BackendError"
        UpdateReaderError.EmptyContext -> "EmptyContext"
        UpdateReaderError.EmptyPayload -> "EmptyPayload"
        UpdateReaderError.EmptyCommands -> "EmptyCommands"
        UpdateReaderError.UnsupportedConversation -> "UnsupportedConversation"
        UpdateReaderError.NetworkError -> "NetworkError"
        UpdateReaderError.AuthRequired -> "AuthRequired"
    }

    /**
     * Branches are tested in order and only the first match dispatches. A Rebooting to Failed
     * change also fits the finished branch, but the failed branch catches it first. A Rebooting to
     * Rebooting change skips StartedReboot and lands in the finished branch, which sends nothing
     * because the new state is neither Unknown nor UpToDate.
     */
    override fun report(old: CardReaderState, state: CardReaderState) {

        when {

            // started
            (old !is CardReaderState.Connected ||
                    old.updateState is ReaderSoftwareUpdateState.Unknown
                    || old.updateState is ReaderSoftwareUpdateState.UpToDate
                    || old.updateState is ReaderSoftwareUpdateState.Failed)
                    && state is CardReaderState.Connected
                    && state.updateState is ReaderSoftwareUpdateState.InProgress -> {
                // The id is renewed before dispatch so the Started event already carries the new
                // session. A retry after Failed therefore gets its own session.
                session.invalidate()
                updateStartTimeInElapsedRealtime = state.updateState.startTimeInElapsedRealtime
                dispatch(
                    action = ACTION_STARTED,
                    info = state.info,
                )
            }

            // started reboot
            old is CardReaderState.Connected
                    && old.updateState !is ReaderSoftwareUpdateState.Rebooting
                    && state is CardReaderState.Connected
                    && state.updateState is ReaderSoftwareUpdateState.Rebooting -> {
                // Seconds from start to reboot, truncated: a start of 10_000 ms and a reboot at
                // 95_500 ms give 85_500 ms, which becomes 85. The value is null when the reboot
                // did not come straight from InProgress, which drops elapsedTime.
                val time = if (old.updateState is ReaderSoftwareUpdateState.InProgress) {
                    TimeUnit.MILLISECONDS.toSeconds(
                        state.updateState.rebootingTimeInElapsedRealtime - updateStartTimeInElapsedRealtime
                    )
                } else null
                // Progress is reported as 100.0 for every reboot start.
                dispatch(
                    action = ACTION_STARTED_REBOOT,
                    info = state.info,
                    progress = 100.0,
                    time = time,
                    isLowPowerMode = isPowerSaveMode()
                )
            }

            // failed
            old is CardReaderState.Connected
                    && old.updateState !is ReaderSoftwareUpdateState.Failed
                    && state is CardReaderState.Connected
                    && state.updateState is ReaderSoftwareUpdateState.Failed -> {
                // Progress and time exist only when the update fails straight out of InProgress,
                // and the time uses the failure's stop time. Coming from Rebooting, Unknown or
                // UpToDate, both are null and left out.
                val (progress, timeToReading) = if (old.updateState is ReaderSoftwareUpdateState.InProgress) {
                    old.updateState.progress to TimeUnit.MILLISECONDS.toSeconds(
                        state.updateState.stopTimeInElapsedRealtime - updateStartTimeInElapsedRealtime
                    )
                } else null to null
                dispatch(
                    action = ACTION_FAILED,
                    info = state.info,
                    reason = toReasonDescription(state.updateState.error),
                    progress = progress,
                    time = timeToReading,
                    isLowPowerMode = isPowerSaveMode()
                )
            }

            // disconnected
            old is CardReaderState.Connected
                    && (old.updateState is ReaderSoftwareUpdateState.InProgress
                    || old.updateState is ReaderSoftwareUpdateState.Rebooting
                    || old.updateState is ReaderSoftwareUpdateState.Failed)
                    && state !is CardReaderState.Connected -> {
                // The disconnected state carries no stop time, so the current
                // Platform.clock.timeSinceBoot reading is used as the end. A Failed to
                // disconnected change is reported again as Failed with reason Disconnected and no
                // progress or time.
                val (progress, timeToReading) = if (old.updateState is ReaderSoftwareUpdateState.InProgress) {
                    old.updateState.progress to TimeUnit.MILLISECONDS.toSeconds(
                        Platform.clock.timeSinceBoot - updateStartTimeInElapsedRealtime
                    )
                } else null to null
                dispatch(
                    action = ACTION_FAILED,
                    info = state.info,
                    reason = "Disconnected",
                    progress = progress,
                    time = timeToReading,
                    isLowPowerMode = isPowerSaveMode()
                )
            }

            // finished or device died
            old is CardReaderState.Connected
                    && (old.updateState is ReaderSoftwareUpdateState.Rebooting)
                    && state is CardReaderState.Connected -> {
                // When the reader leaves Rebooting while still connected, Unknown counts as a
                // failed update and UpToDate as finished. Any other new state sends nothing.
                if (state.updateState is ReaderSoftwareUpdateState.Unknown) {
                    dispatch(
                        action = ACTION_FAILED,
                        info = state.info,
                        reason = "Unknown",
                        isLowPowerMode = isPowerSaveMode()
                    )
                }
                if (state.updateState is ReaderSoftwareUpdateState.UpToDate) dispatch(
                    action = ACTION_FINISHED,
                    info = state.info,
                )
            }
        }
    }
}
