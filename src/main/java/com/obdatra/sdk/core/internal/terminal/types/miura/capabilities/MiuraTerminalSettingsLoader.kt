/*
 * Decides which terminal settings to use, preferring a locally stored copy and refreshing it from
 * the backend when needed. load builds one parameter-update request from the firmware and MPI
 * versions, PED config and cashier token, then runs up to three passes; each re-reads the stored
 * row and either fetches new settings or accepts the row. fetchAndStoreSettings posts the request,
 * stamps the response with the row id and MAC address and upserts it, so the next pass sees the
 * refreshed row.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.capabilities

import android.content.res.Resources
import com.obdatra.sdk.core.R
import com.obdatra.sdk.core.internal.InternalReasonCode
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.database.dao.TerminalSettingsDao
import com.obdatra.sdk.core.internal.ext.toPath
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.HipsNetworkError
import com.obdatra.sdk.core.internal.model.HipsParamUpdateRequestBody
import com.obdatra.sdk.core.internal.model.ParamUpdateBundle
import com.obdatra.sdk.core.internal.model.TerminalParams
import com.obdatra.sdk.core.internal.model.TerminalSettings
import com.obdatra.sdk.core.internal.model.TerminalSettingsLocal
import com.obdatra.sdk.core.internal.repo.HipsDataSource
import com.obdatra.sdk.core.internal.result.HipsApiResponse
import com.obdatra.sdk.core.internal.terminal.types.miura.MiuraTerminalDevice
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import java.io.IOException

internal class MiuraTerminalSettingsLoader(
    private val miuraTerminalDevice: MiuraTerminalDevice,
    private val settingsDao: TerminalSettingsDao,
    private val dataSource: HipsDataSource,
    private val resources: Resources,
    private val logger: Logger,
) : TerminalSettingsLoader {

    private val logTag = "MiuraTerminalSettingsLoader"

    @Throws(HipsException::class, IOException::class)
    fun fetchAndStoreSettings(
        id: Long,
        macAddress: String,
        body: HipsParamUpdateRequestBody,
    ) {
        // Every exception other than HipsException, including an IOException or a failed cast of
        // the failure error, is rewrapped as API_CONNECTION_ERROR with the original as cause.
        try {
            // For a Failure, the error is cast to HipsNetworkError; its type picks the decline
            // code and its message becomes the exception message.
            when (val response = dataSource.postParamUpdates(body, miuraTerminalDevice.address.toPath())) {
                is HipsApiResponse.Success ->
                    response.result.map().apply {
                        // The stored row keeps the caller's id and MAC address rather than any
                        // from the response.
                        this.id = id
                        this.terminalMacAddress = macAddress
                        settingsDao.upsert(this)
                    }
                is HipsApiResponse.Failure ->
                    throw HipsException(
                        HipsDeclineErrorCode.getReason((response.error as HipsNetworkError).error.type),
                        (response.error as HipsNetworkError).error.message,
                        InternalReasonCode.TERMINAL_GET_PARAMS_FAILED
                    )
            }
        } catch (e: Exception) {
            if (e is HipsException) {
                throw e
            } else {
                throw HipsException(
                    HipsDeclineErrorCode.API_CONNECTION_ERROR,
                    resources.getString(R.string.hips_core_decline_error_api_connection_error),
                    InternalReasonCode.TERMINAL_GET_PARAMS_FAILED,
                    e
                )
            }
        }
    }

    @Throws(HipsException::class, IOException::class)
    override fun load(
        forceParamUpdateCheck: Boolean,
        terminalParams: TerminalParams,
        cashierToken: String?,
    ): TerminalSettings {
        val body = HipsParamUpdateRequestBody.from(
            ParamUpdateBundle(
                firmwareVersion = terminalParams.softwareInfo.osVersion,
                mpiVersion = terminalParams.softwareInfo.mpiVersion,
                pedConfig = terminalParams.pedConfig,
                cashierToken = cashierToken
            )
        )
        // Returned only if no pass accepts stored settings, so callers get parameterUpdateAt "-1"
        // after three passes that all fetch.
        var settings = TerminalSettings.EMPTY.copy(parameterUpdateAt = "-1")
        var setupOk = false
        var retryCount = 0
        // A forced update check applies to the first attempt only
        var forceCheck = forceParamUpdateCheck

        // Example: with forceParamUpdateCheck true, pass one fetches, pass two re-reads the new
        // row and accepts it if its update check has not expired, ending with retryCount 2; if the
        // row still counts as expired, passes two and three both fetch and the loop ends
        // unaccepted.
        while (!setupOk && retryCount < 3) {
            // A missing row becomes EMPTY with parameterUpdateAt "-2", which is not empty, so it
            // skips the isEmpty branch and is judged by isUpdateCheckExpired.
            val storedSettings: TerminalSettings = settingsDao.getSettings(miuraTerminalDevice.address)?.map()
                ?: TerminalSettings.EMPTY.copy(parameterUpdateAt = "-2")

            when {
                forceCheck -> {
                    logger.log(logTag, "Stored settings not found, fetch and store")
                    // Any exception from a fetch leaves load at once; no further passes run.
                    fetchAndStoreSettings(
                        storedSettings.id,
                        miuraTerminalDevice.device.address,
                        body
                    )
                    forceCheck = false
                }
                storedSettings.parameterUpdateAt.isEmpty() -> {
                    logger.log(logTag, "Stored settings not found, fetch and store")
                    fetchAndStoreSettings(
                        storedSettings.id,
                        miuraTerminalDevice.device.address,
                        body
                    )
                }
                storedSettings.isUpdateCheckExpired() -> {
                    logger.log(logTag, "Stored settings outdated, fetch and store")
                    fetchAndStoreSettings(
                        storedSettings.id,
                        miuraTerminalDevice.device.address,
                        body
                    )
                }
                else -> {
                    logger.log(logTag, "Stored settings updated")
                    // Only this branch sets setupOk; the fetch branches rely on the next pass to
                    // re-read and check the stored row.
                    settings = storedSettings
                    setupOk = true
                }
            }
            retryCount += 1
        }

        return settings
    }
}
