/*
 * Uploads offline transactions stored in the local database to the Hips backend and reports
 * progress as a stream of OfflineBatchResult items. On the io scheduler, startOfflineBatchUpload
 * resolves the device address path, reads the stored batch, emits an in-progress item and posts
 * the batch. It then deletes the rows the server reported and emits a success or failure item
 * before completing. Thrown exceptions are turned by onErrorReturn into a final Failure item, so
 * subscribers receive failures as items, never as errors.
 */
package com.obdatra.sdk.core.internal.repo

import android.content.res.Resources

import com.obdatra.sdk.core.R
import com.obdatra.sdk.core.internal.InternalReasonCode
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.database.dao.OfflineBatchDao
import com.obdatra.sdk.core.internal.ext.reportException
import com.obdatra.sdk.core.internal.ext.toPath
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.HipsNetworkError
import com.obdatra.sdk.core.internal.model.HipsOfflineBatchRequestBody
import com.obdatra.sdk.core.internal.model.HipsOfflineBatchResponse
import com.obdatra.sdk.core.internal.model.OfflineBatchLocal
import com.obdatra.sdk.core.internal.model.OfflineBatchResult
import com.obdatra.sdk.core.internal.result.HipsApiResponse
import com.obdatra.sdk.core.internal.result.HipsUiOfflineBatch
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.core.internal.terminal.device.DeviceStore
import com.obdatra.sdk.core.internal.terminal.device.Store
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import com.obdatra.sdk.hips.common.model.HipsOfflineBatchResult

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter

internal class OfflineBatchRepository(
    private val hipsDataSource: HipsDataSource,
    private val appResources: Resources,
    private val offlineBatchDao: OfflineBatchDao,
    private val deviceStore: Store<DeviceStore.Load>,
    private val schedulerProvider: SchedulerProvider,
    private val logger: Logger
) : OfflineBatchDataSource {

    private val logTag = "OfflineBatchRepository"

    /**
     * Runs one upload. onComplete is sent only when uploadBatch returns normally. Any exception,
     * including one from loading the device path, ends the stream through onError instead.
     */
    private fun uploadOfflineBatches(emitter: ObservableEmitter<OfflineBatchResult>) {
        try {
            logger.log(logTag, "startOfflineBatchUpload initializing.. ")
            val deviceAddressPath: String = deviceStore.load().component2().toPath()
            uploadBatch(
                deviceAddressPath,
                emitter,
            )
            emitter.onComplete()
        } catch (exception: Exception) {
            logger.log(logTag, "startOfflineBatchUpload interrupted.. ")
            // A disposed emitter skips onError, so the failure is not pushed to a subscriber that
            // has already left.
            if (!emitter.isDisposed) {
                emitter.onError(exception)
            }
        }
    }

    /**
     * Each subscription starts a new upload because create is cold. subscribeOn moves the blocking
     * DAO and network work onto the io scheduler. onErrorReturn replaces an error with one Failure
     * item followed by completion.
     */
    override fun startOfflineBatchUpload(): Observable<OfflineBatchResult> {
        return Observable.create<OfflineBatchResult> { emitter ->
            uploadOfflineBatches(emitter)
        }
            .subscribeOn(schedulerProvider.io())
            .onErrorReturn { exception -> exception.toFailureResult() }
    }

    /**
     * A HipsException passes through as it is. Any other throwable is reported and wrapped as
     * UNEXPECTED_ERROR, whose message joins the localized text, a space and the throwable's
     * message; with no message, that part reads null.
     */
    private fun Throwable.toFailureResult(): OfflineBatchResult = when (this) {
        is HipsException -> OfflineBatchResult.Failure(
            HipsUiOfflineBatch.Result.Failed(this),
        )
        else -> {
            reportException(this, InternalReasonCode.OFFLINE_BATCH_ERROR)
            OfflineBatchResult.Failure(
                HipsUiOfflineBatch.Result.Failed(
                    HipsException(
                        hipsDeclineErrorCode = HipsDeclineErrorCode.UNEXPECTED_ERROR,
                        errorMessage = appResources.getString(R.string.hips_core_decline_error_unexpected_error) + " " + this.message,
                        internalContext = InternalReasonCode.OFFLINE_BATCH_ERROR,
                        e = this
                    )
                )
            )
        }
    }

    /**
     * Uploads the stored offline batch and emits the result
     */
    @Throws(HipsException::class)
    private fun uploadBatch(deviceAddressPath: String, emitter: ObservableEmitter<OfflineBatchResult>) {
        // A read failure becomes a TECHNICAL_ERROR tagged as a database failure before anything
        // has been emitted.
        val localBatch: List<OfflineBatchLocal> = try {
            offlineBatchDao.getBatch()
        } catch (exception: Exception) {
            throw HipsException(
                internalContext = InternalReasonCode.OFFLINE_BATCH_DATABASE_FAILED,
                hipsDeclineErrorCode = HipsDeclineErrorCode.TECHNICAL_ERROR,
                errorMessage = appResources.getString(R.string.hips_core_decline_error_database_state_error),
                e = exception
            )
        }
        if (localBatch.isNotEmpty()) { // start upload batch for data to upload
            try {
                // The in-progress item goes out before the request, and only when there are rows
                // to upload.
                emitter.onNext(OfflineBatchResult.OfflineBatchInProgress)
                val hipsOfflineBatchRequestBody = HipsOfflineBatchRequestBody(localBatch.map { it.map() })
                val response: HipsApiResponse<HipsOfflineBatchResponse> = hipsDataSource.postBatchUpload(
                    hipsOfflineBatchRequestBody,
                    deviceAddressPath
                )
                when (response) {
                    is HipsApiResponse.Success -> {
                        // Items the server accepted or rejected are removed from the database
                        val localBatchProcessed = (response.result.accepted + response.result.rejected).mapNotNull { requestBodyItem ->
                            localBatch.find { it.hash == requestBodyItem.hash }
                        }
                        // Rows are matched to the server reply by hash, and hashes with no local
                        // match are dropped. Rows named in neither list stay stored for a later
                        // upload. For example, with local hashes A, B and C, a reply accepting A
                        // and rejecting B deletes A and B and keeps C.
                        offlineBatchDao.deleteAll(localBatchProcessed)
                        // The counts are copied from the server reply, not recomputed from the
                        // hash lists.
                        val hipsOfflineBatchResult = HipsOfflineBatchResult(
                            accepted = response.result.accepted.map { it.hash },
                            rejected = response.result.rejected.map { it.hash },
                            accepted_count = response.result.accepted_count,
                            rejected_count = response.result.rejected_count
                        )
                        emitter.onNext(OfflineBatchResult.Success(hipsOfflineBatchResult))
                    }
                    is HipsApiResponse.Failure -> {
                        // The error is cast to HipsNetworkError and its type string is mapped to a
                        // decline code. If the error has another type, the cast throws, and the
                        // catch below reports it as a connection error.
                        val errorCode = HipsDeclineErrorCode.getReason((response.error as HipsNetworkError).error.type)
                        val hipsException = HipsException(
                            internalContext = InternalReasonCode.OFFLINE_BATCH_API_ERROR,
                            hipsDeclineErrorCode = errorCode,
                            errorMessage = (response.error as HipsNetworkError).error.message
                        )
                        // An API failure is emitted as an item, not an error, so the stream still
                        // completes normally afterwards.
                        emitter.onNext(OfflineBatchResult.Failure(HipsUiOfflineBatch.Result.Failed(hipsException)))
                    }
                }
            } catch (exception: Exception) {
                // Anything thrown inside the try, including a failed delete after a successful
                // post, is reported as an API connection error with the original exception
                // attached.
                throw HipsException(
                    internalContext = InternalReasonCode.OFFLINE_BATCH_API_CONNECTION_FAILED,
                    hipsDeclineErrorCode = HipsDeclineErrorCode.API_CONNECTION_ERROR,
                    errorMessage = appResources.getString(R.string.hips_core_decline_error_api_connection_error),
                    e = exception
                )
            }

            offlineBatchDao.getBatch().isEmpty()
        } else {
            // send back success response but with an empty result and stop
            emitter.onNext(OfflineBatchResult.Success(HipsOfflineBatchResult(emptyList(), emptyList(), 0, 0)))
        }
    }
}
