/*
 * Runs a pre-check against a Miura terminal as a cold Observable that does its work on the io
 * scheduler. It connects, reads terminal info, sets the terminal clock, and can drop the
 * connection early. It then uploads queued offline transactions and pending reversals, and finally
 * emits Complete. Progress reaches the subscriber as PreCheckResult values pushed through one
 * emitter: connection events, Initializing, Synchronizing, the offline sync states, then Complete.
 * onErrorReturn turns any error into a Failure value, so the stream finishes by completing rather
 * than with onError. The RxConnector is built once per instance and is reused for every connect
 * and disconnect.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura

import android.content.res.Resources
import com.obdatra.sdk.android.terminal.miura.MpiClient
import com.obdatra.sdk.android.terminal.miura.api.executor.MiuraManager
import com.obdatra.sdk.android.terminal.miura.enums.InterfaceType
import com.obdatra.sdk.core.R
import com.obdatra.sdk.core.internal.InternalReasonCode
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.database.dao.OfflineBatchDao
import com.obdatra.sdk.core.internal.database.dao.ReversalTransactionsDao
import com.obdatra.sdk.core.internal.ext.reportException
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.HipsOfflineBatchRequestBody
import com.obdatra.sdk.core.internal.model.PreCheckBundle
import com.obdatra.sdk.core.internal.model.TerminalSettings
import com.obdatra.sdk.core.internal.repo.HipsDataSource
import com.obdatra.sdk.core.internal.result.ActivationStatus
import com.obdatra.sdk.core.internal.result.HipsApiResponse
import com.obdatra.sdk.core.internal.result.PreCheckResult
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.core.internal.terminal.device.Store
import com.obdatra.sdk.core.internal.terminal.device.TerminalTokenStore
import com.obdatra.sdk.core.internal.terminal.types.miura.capabilities.TerminalInfoLoader
import com.obdatra.sdk.core.internal.terminal.types.miura.capabilities.TerminalSettingsLoader
import com.obdatra.sdk.core.internal.terminal.types.miura.utils.RxConnector
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.Date

internal class RxMiuraPreCheck(
    miuraTerminalDevice: MiuraTerminalDevice,
    private val miuraManager: MiuraManager,
    private val terminalInfoLoader: TerminalInfoLoader,
    private val terminalSettingsLoader: TerminalSettingsLoader,
    private val deviceInterface: InterfaceType,
    private val tokenStore: Store<TerminalTokenStore.Load>,
    private val deviceAddressPath: String,
    private val schedulerProvider: SchedulerProvider,
    private val offlineBatchDao: OfflineBatchDao,
    private val reversalTransactionsDao: ReversalTransactionsDao,
    private val dataSource: HipsDataSource,
    private val resources: Resources,
    private val logger: Logger
) {
    private val logTag = RxMiuraPreCheck::class.java.simpleName
    /**
     * Overwritten from miuraManager on each startPreCheck run, so it always holds the client of
     * the latest run.
     */
    private var mpiClient: MpiClient? = null
    /**
     * Typed to PreCheckResult so it can push connection events into the same emitter as the
     * pre-check steps.
     */
    private val connector = RxConnector<PreCheckResult>(
        miuraTerminalDevice.device,
        miuraManager,
        resources,
        logger,
    )

    fun startPreCheck(
        preCheckBundle: PreCheckBundle,
    ): Observable<PreCheckResult> {
        return Observable
            .create<PreCheckResult> { emitter ->
                var connectionOpen = false
                try {
                    logger.log(logTag, "startPreCheck initializing.. ")

                    // Waits up to the 10_000L timeout and returns false when no connection was
                    // made. Every connection event is forwarded unchanged as OnConnectionResult.
                    val isConnected = connector.connect(10_000L, emitter) { connectionResult ->
                        emitter.onNext(PreCheckResult.OnConnectionResult(connectionResult))
                    }

                    if (!isConnected) {
                        // A HipsException passes through onErrorReturn as a Failure without being
                        // reported, unlike unexpected exceptions.
                        throw HipsException(
                            HipsDeclineErrorCode.TERMINAL_COMMUNICATION_ERROR,
                            resources.getString(R.string.hips_core_decline_error_terminal_connection_error),
                            InternalReasonCode.TERMINAL_PRE_CHECK_FAILED
                        )
                    }
                    connectionOpen = true

                    // The client can be null. It is handed to terminalInfoLoader as it is, and the
                    // safe call below skips setting the clock when it is null.
                    mpiClient = miuraManager.getMpiClient()
                    val token = tokenStore.load(deviceAddressPath)
                    // The activation flag derived from the stored token decides whether settings
                    // are fetched and reversals are synced.
                    val status = ActivationStatus(token.terminalToken)

                    emitter.onNext(PreCheckResult.Initializing)

                    val terminalInfo = terminalInfoLoader.load(mpiClient, deviceInterface)

                    emitter.onNext(PreCheckResult.Synchronizing)

                    // Sets the terminal clock to the device's current time.
                    mpiClient?.systemClock(deviceInterface, Date())

                    // The steps after this point use only the database, the data source and the
                    // settings loader, not mpiClient. That lets the connection close here unless
                    // the caller asked to keep it.
                    if (!preCheckBundle.keepConnection) {
                        connectionOpen = false
                        connector.disconnect(5_000L, emitter) { connectionResult ->
                            emitter.onNext(PreCheckResult.OnConnectionResult(connectionResult))
                        }
                    }

                    // Sync Offline transactions
                    val sync = if (preCheckBundle.shouldSyncOfflineBatch) {
                        // Evaluates to true only when batch rows are still stored after the upload
                        // attempt. It is false when the sync is skipped or nothing was queued.
                        syncOfflineBatch(emitter)
                    } else {
                        false
                    }

                    // Get Terminal Settings
                    val terminalSettings = if (status.isTerminalActivated) {
                        terminalSettingsLoader.load(preCheckBundle.forceParamUpdateCheck, terminalInfo, preCheckBundle.cashierToken)
                    } else {
                        // A non-activated terminal gets empty settings with parameterUpdateAt set
                        // to "-6", taken as it stands.
                        TerminalSettings.EMPTY.copy(
                            parameterUpdateAt = "-6"
                        )
                    }

                    // Offline Reversal Sync
                    if (status.isTerminalActivated) {
                        // The returned flag is ignored. Per-record failures only show up as
                        // emitted OfflineSyncFailure values, while a database read error throws
                        // and ends the pre-check as Failure.
                        syncOfflineReversals(emitter)
                    }

                    // Only the offline batch result feeds isOfflineBatchAvailable. For example,
                    // with 3 queued rows and 2 answered by the server, 1 remains and the flag is
                    // true.
                    val settings = terminalSettings.copy(
                        isOfflineBatchAvailable = sync,
                    )

                    emitter.onNext(
                        PreCheckResult.Complete(
                            terminalInfo.batteryData,
                            terminalInfo.softwareInfo,
                            status,
                            terminalInfo.p2peStatus,
                            terminalInfo.pedConfig,
                            settings
                        )
                    )
                    emitter.onComplete()
                } catch (e: Exception) {
                    logger.log(logTag, "startPreCheck interrupted.. ")

                    // Disconnects only if the connection was opened and not already closed by the
                    // keepConnection branch. A disconnect error is logged and swallowed so the
                    // original error is the one reported.
                    if (connectionOpen) {
                        try {
                            connector.disconnect(5_000L, emitter) { connectionResult ->
                                emitter.onNext(PreCheckResult.OnConnectionResult(connectionResult))
                            }
                        } catch (disconnectError: Exception) {
                            logger.log(logTag, "startPreCheck disconnect failed.. ")
                        }
                    }

                    // Calling onError on a disposed emitter would send the error to RxJava's
                    // global error handler instead of the subscriber, so it is skipped.
                    if (!emitter.isDisposed) {
                        emitter.onError(e)
                    }
                }
            }
            .subscribeOn(schedulerProvider.io())
            .doOnComplete {
                logPreCheckCompleted()
            }
            .onErrorReturn { throwable ->
                when (throwable) {
                    is HipsException -> PreCheckResult.Failure(throwable)
                    else -> {
                        reportException(throwable, InternalReasonCode.TERMINAL_PRE_CHECK_FAILED)
                        val hipsException = HipsException(
                            HipsDeclineErrorCode.UNEXPECTED_ERROR,
                            resources.getString(R.string.hips_core_decline_error_unexpected_error),
                            InternalReasonCode.TERMINAL_PRE_CHECK_FAILED,
                            throwable
                        )
                        PreCheckResult.Failure(hipsException)
                    }
                }
            }
    }

    private fun logPreCheckCompleted() {
        logger.log(logTag, "startPreCheck completed.. ")
    }

    /**
     * Sends each stored reversal to the server one at a time. A success deletes the record, and a
     * failure keeps it for a later pre-check. Returns whether any reversal is still stored after
     * the pass.
     */
    private fun syncOfflineReversals(emitter: ObservableEmitter<PreCheckResult>): Boolean {
        val reversalTransactions = try {
            // A failed read is rethrown as a database HipsException, which aborts the whole
            // pre-check.
            reversalTransactionsDao.getTransactions()
        } catch (e: Exception) {
            throw HipsException(
                HipsDeclineErrorCode.TECHNICAL_ERROR,
                resources.getString(R.string.hips_core_decline_error_database_state_error),
                InternalReasonCode.TERMINAL_PRE_CHECK_DATABASE_FAILED,
                e
            )
        }

        logger.log(logTag, "HipsReversalTransactions offline reversal available! ${reversalTransactions.size} ")

        if (reversalTransactions.isNotEmpty()) {
            reversalTransactions.forEach {
                // The catch is per record, so one record that throws still lets the remaining ones
                // be sent.
                try {
                    emitter.onNext(PreCheckResult.OfflineReversalInProgress)
                    // Converts the stored entity into the model the data source expects.
                    val reversalTransactionsLocal = it.map()
                    val response = dataSource.reversalEmvPayment(
                        reversalTransactionsLocal,
                        deviceAddressPath
                    )

                    when (response) {
                        is HipsApiResponse.Success -> {
                            logger.log(logTag, "HipsReversalTransactions offline reversal success! ${response.result} ")

                            val transactionId = it.id
                            // Maps back to an entity and copies the stored row's id onto it, so
                            // the deleted entity refers to that row.
                            val transactionDelete = reversalTransactionsLocal.map().apply {
                                id = transactionId
                            }
                            reversalTransactionsDao.delete(transactionDelete)
                        }
                        is HipsApiResponse.Failure -> {
                            logger.log(logTag, "HipsReversalTransactions offline reversal failed but is on watch!")
                            // The record is kept when the server call failed, so it is retried on
                            // the next pre-check.
                            emitter.onNext(PreCheckResult.OfflineSyncFailure)
                        }
                    }
                } catch (e: Exception) {
                    emitter.onNext(PreCheckResult.OfflineSyncFailure)
                }
            }

            // A second read finds what survived the pass. This read is not wrapped, so a database
            // error here ends the pre-check.
            return reversalTransactionsDao.getTransactions().isNotEmpty()
        }

        return false
    }

    /**
     * Uploads the whole stored batch in one request. On success, every stored row whose hash
     * appears in the accepted or rejected list is deleted, and rows the server did not mention
     * stay stored. Returns whether any rows remain.
     */
    private fun syncOfflineBatch(emitter: ObservableEmitter<PreCheckResult>): Boolean {
        val offlineBatch = try {
            offlineBatchDao.getBatch()
        } catch (e: Exception) {
            throw HipsException(
                HipsDeclineErrorCode.TECHNICAL_ERROR,
                resources.getString(R.string.hips_core_decline_error_database_state_error),
                InternalReasonCode.TERMINAL_PRE_CHECK_DATABASE_FAILED,
                e
            )
        }

        if (offlineBatch.isNotEmpty()) {
            try {
                emitter.onNext(PreCheckResult.OfflineSyncInProgress)

                val batchList = offlineBatch.map { it.map() }

                val body = HipsOfflineBatchRequestBody(batchList)
                val response = dataSource.postBatchUpload(body, deviceAddressPath)

                when (response) {
                    is HipsApiResponse.Success -> {
                        // Accepted and rejected are both treated as answered. A rejected row is
                        // removed as well and is not sent again.
                        val transactions = response.result.accepted.plus(response.result.rejected)

                        // Response items whose hash matches no stored row are dropped by
                        // mapNotNull.
                        val answeredBatch = transactions.mapNotNull { item ->
                            offlineBatch.find { it.hash == item.hash }
                        }

                        offlineBatchDao.deleteAll(answeredBatch)

                        emitter.onNext(PreCheckResult.OfflineSyncComplete)
                    }

                    is HipsApiResponse.Failure -> emitter.onNext(PreCheckResult.OfflineSyncFailure)
                }
            } catch (e: Exception) {
                emitter.onNext(PreCheckResult.OfflineSyncFailure)
            }

            // On failure every row remains, so this returns true. After a full success it returns
            // false.
            return offlineBatchDao.getBatch().isNotEmpty()
        }

        return false
    }
}
