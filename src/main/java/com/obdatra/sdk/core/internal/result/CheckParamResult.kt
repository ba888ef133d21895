/*
 * Defines the closed set of states a parameter-update check can report, from idle through
 * downloading, installing and rebooting to success or failure. Stages with no data are singletons,
 * while stages with data are data classes compared by value, so an exhaustive when over this
 * sealed class must cover every case.
 */
package com.obdatra.sdk.core.internal.result

import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.ParamUpdate

sealed class CheckParamResult {

    object Idle : CheckParamResult()
    object Initializing : CheckParamResult()
    object InProgress : CheckParamResult()
    data class UpdatesAvailable(val updates: List<ParamUpdate>) : CheckParamResult()
    object Success : CheckParamResult()
    object UpdateFinalizing : CheckParamResult()
    /**
     * Only didConnect is required; every other field defaults to null, so a null flag means that
     * step's outcome was not given rather than failed.
     */
    data class FileUpdateResult(
        val didConnect: Boolean,
        val currentParamUpdate: String? = null,
        val isFileInstallSuccess: Boolean? = null,
        val isFileSupportInstallSuccess: Boolean? = null,
        val isHardResetSuccess: Boolean? = null,
        val isRebootSuccess: Boolean? = null,
        val isDisplayMessageSuccess: Boolean? = null,
        val isClearMemorySuccess: Boolean? = null,
        val reason: String? = null
    ) : CheckParamResult()
    data class TerminalBlocked(val error: Throwable) : CheckParamResult()

    object DownloadingFiles : CheckParamResult()
    object DecodingFiles : CheckParamResult()
    object InstallingFiles : CheckParamResult()
    data class InstallProgress(
        val progress: Int,
        val currentUpdate: Int,
        val totalUpdates: Int
    ) : CheckParamResult()
    object ApplyingUpdates : CheckParamResult()
    object RebootingDevice : CheckParamResult()
    object RebootSuccessful : CheckParamResult()
    data class Failure(val error: HipsException) : CheckParamResult()
}
