package com.obdatra.sdk.core.internal.result

import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.TerminalSettings

/**
 * Represents the possible outcomes of terminal pre-checks.
 */
sealed class PreCheckResult {
    /**
     * Idle state.
     */
    object Idle : PreCheckResult()

    /**
     * Wraps the result of a connection operation.
     *
     * @property connectionResult The connection result.
     */
    data class OnConnectionResult(val connectionResult: ConnectionResult) : PreCheckResult()

    /**
     * Result state that is emitted while initializing.
     */
    object Initializing : PreCheckResult()

    /**
     * Result state that is emitted while synchronizing.
     */
    object Synchronizing : PreCheckResult()

    /**
     * Result state that is emitted while updating.
     */
    object Updating: PreCheckResult()

    /**
     * Result state that is emitted while refreshing.
     */
    object Refreshing : PreCheckResult()

    /**
     * Result state that is emitted once updated.
     */
    object Updated : PreCheckResult()

    /**
     * Result state that is emitted when an offline transaction synchronization process is in progress.
     */
    object OfflineSyncInProgress : PreCheckResult()

    /**
     * Result state that is emitted when an offline transaction synchronization process has completed.
     */
    object OfflineSyncComplete : PreCheckResult()

    /**
     * Result state that is emitted when an offline transaction synchronization process failed.
     */
    object OfflineSyncFailure : PreCheckResult()

    /**
     * Result state that is emitted when an offline transaction reversal process is in progress.
     */
    object OfflineReversalInProgress : PreCheckResult()

    /**
     * Result state that is emitted when an offline transaction reversal process failed.
     */
    object OfflineReversalFailure : PreCheckResult()

    /**
     * Result state that is emitted during a pre-check failure.
     *
     * @property error The exception that occurred during the failed pre-check.
     */
    data class Failure(val error: HipsException) : PreCheckResult()

    /**
     * Result state that is emitted when the pre-checks have completed, carrying the data gathered by them.
     *
     * @property batteryData The battery data of the terminal.
     * @property softwareInfo The software information of the terminal.
     * @property activationStatus The activation status of the terminal.
     * @property p2peStatus The Point to Point Encryption (P2PE) status.
     * @property pedConfig The Pin Entry Device (PED) configuration.
     * @property terminalSettings The terminal settings.
     */
    data class Complete(val batteryData: BatteryData, val softwareInfo: SoftwareInfo,
                        val activationStatus: ActivationStatus, val p2peStatus: P2PEStatus,
                        val pedConfig: PEDConfig, val terminalSettings: TerminalSettings): PreCheckResult()
}
