/*
 * Sealed set of key injection states: objects for steps that carry no data, and data classes that
 * carry a download error, a connection result or a failure. Unlike the other result types, it is
 * not Serializable.
 */
package com.obdatra.sdk.core.internal.result

import com.obdatra.sdk.core.internal.model.HipsException

sealed class InjectKeyResult {

    object Idle: InjectKeyResult()
    object InProgress: InjectKeyResult()
    object Initializing: InjectKeyResult()
    object InitializingP2PE: InjectKeyResult()
    object DownloadingFiles: InjectKeyResult()
    object ReadingP2PEFiles: InjectKeyResult()
    object InjectingKeys: InjectKeyResult()
    object UpToDate: InjectKeyResult()
    object InjectionSuccess: InjectKeyResult()
    /**
     * Holds any Throwable, whereas Failure requires a HipsException.
     */
    data class DownloadingFilesFailed(val error: Throwable): InjectKeyResult()
    data class OnConnectionResult(val connectionResult: ConnectionResult): InjectKeyResult()
    data class Failure(val error: HipsException): InjectKeyResult()
}
