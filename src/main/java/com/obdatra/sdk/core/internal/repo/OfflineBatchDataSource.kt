/*
 * Declares the one entry point that starts an offline batch upload as a result stream.
 */
package com.obdatra.sdk.core.internal.repo

import com.obdatra.sdk.core.internal.model.OfflineBatchResult

import io.reactivex.rxjava3.core.Observable

internal interface OfflineBatchDataSource {

    fun startOfflineBatchUpload(): Observable<OfflineBatchResult>
}
