/*
 * Collects a snapshot of the terminal's state through blocking MpiClient calls and returns it as
 * TerminalParams. load queries battery status, soft-resets the device to obtain its software info,
 * reads the P2PE status and then the PED configuration, converting each result from the terminal
 * API type to the core type. The steps run in that order and stop at the first missing result,
 * which is raised as a HipsException with UNEXPECTED_ERROR, the localized unexpected-error text
 * and a reason code naming the failed step.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.capabilities

import android.content.res.Resources
import com.obdatra.sdk.android.terminal.miura.MpiClient
import com.obdatra.sdk.android.terminal.miura.api.objects.BatteryData
import com.obdatra.sdk.android.terminal.miura.api.objects.P2PEStatus
import com.obdatra.sdk.android.terminal.miura.api.objects.SoftwareInfo
import com.obdatra.sdk.android.terminal.miura.enums.InterfaceType
import com.obdatra.sdk.android.terminal.miura.enums.ResetDeviceType
import com.obdatra.sdk.android.terminal.miura.tlv.BinaryUtil
import com.obdatra.sdk.core.R
import com.obdatra.sdk.core.internal.InternalReasonCode
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.TerminalParams
import com.obdatra.sdk.core.internal.result.PEDConfig
import com.obdatra.sdk.core.internal.types.ChargingStatus
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode

internal class MiuraTerminalInfoLoader(private val resources: Resources, private val logger: Logger) :
    TerminalInfoLoader {

    private val logTag = "MiuraTerminalInfoLoader"

    @Throws(HipsException::class)
    override fun load(mpiClient: MpiClient?, interfaceType: InterfaceType): TerminalParams {
        // A null mpiClient makes this first step yield null, so load fails here with
        // TERMINAL_BATTERY_ERROR before any other terminal call is made. The charging status
        // arrives as a byte-valued field; BinaryUtil turns it into an Int before
        // ChargingStatus.map, while the battery level is copied as is.
        val batteryData = mpiClient?.batteryStatus(interfaceType, false)?.let { data: BatteryData ->
            com.obdatra.sdk.core.internal.result.BatteryData(
                data.mBatteryLevel,
                ChargingStatus.map(BinaryUtil.ubyteToInt(data.mChargingStatus.value))
            )
        }
            ?: throw HipsException(
                HipsDeclineErrorCode.UNEXPECTED_ERROR,
                resources.getString(R.string.hips_core_decline_error_unexpected_error),
                InternalReasonCode.TERMINAL_BATTERY_ERROR
            )

        // The software info is taken from the result of a soft reset, so every load resets the
        // device; the two trailing true arguments are fixed, not read from the terminal.
        val softwareInfo = mpiClient?.resetDevice(interfaceType, ResetDeviceType.Soft_Reset)?.let { info: SoftwareInfo ->
            com.obdatra.sdk.core.internal.result.SoftwareInfo(
                info.serialNumber,
                info.osType,
                info.osVersion,
                info.mpiType,
                info.mpiVersion,
                true,
                true
            )
        }
            ?: throw HipsException(
                HipsDeclineErrorCode.UNEXPECTED_ERROR,
                resources.getString(R.string.hips_core_decline_error_unexpected_error),
                InternalReasonCode.TERMINAL_INFO_ERROR
            )

        // Each readiness flag is logged before the status is converted.
        val p2peStatus = mpiClient?.p2peStatus(interfaceType)?.let { status: P2PEStatus ->
            logger.log(logTag, "getP2PEStatus isPINReady ${status.isPINReady}")
            logger.log(logTag, "getP2PEStatus isSREDReady ${status.isSREDReady}")
            logger.log(logTag, "getP2PEStatus isInitialised ${status.isInitialised}")
            com.obdatra.sdk.core.internal.result.P2PEStatus(
                status.isPINReady,
                status.isSREDReady,
                status.isInitialised
            )
        }
            ?: throw HipsException(
                HipsDeclineErrorCode.UNEXPECTED_ERROR,
                resources.getString(R.string.hips_core_decline_error_unexpected_error),
                InternalReasonCode.TERMINAL_P2PE_ERROR
            )

        // Get PED configuration
        val pedConfig = mpiClient?.configuration?.let { PEDConfig(it) }
            ?: throw HipsException(
                HipsDeclineErrorCode.UNEXPECTED_ERROR,
                resources.getString(R.string.hips_core_decline_error_unexpected_error),
                InternalReasonCode.TERMINAL_PED_CONFIG_ERROR
            )

        // Reached only when all four results are non-null.
        return TerminalParams(batteryData, softwareInfo, p2peStatus, pedConfig)
    }
}
