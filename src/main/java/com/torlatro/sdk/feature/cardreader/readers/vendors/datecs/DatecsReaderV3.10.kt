package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorState
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState

/**
 * Each reduce overload maps the current ReaderState and one authorizer, validation or signature
 * action to the next state. When an action does not apply, the state is returned as is.
 */
internal class DatecsReaderV3 : DatecsReader, MultiTransportReader {

    /**
     * Every reader starts in ReaderState.Created. The string passed with it is only a label for
     * this state holder.
     */
    private val state: com.torlatro.sdk.commons.state.State<ReaderState> =
        com.torlatro.sdk.commons.state.State(ReaderState.Created, "DatecsReaderV3 state")

    /**
     * A batch is applied only when its id matches the current transaction. A late batch for an
     * earlier transaction returns the state unchanged. From TransactionAuthCanceled there is no
     * batch to run, so it moves straight to validation. The cancel event's raw data is the only
     * collected event.
     */
    private fun reduce(current: ReaderState, batch: Action.TransactionAuthorizerBatch) = when {
        current is DatecsReader.State.TransactionAuthCanceled && current.transaction.id == batch.id ->
            DatecsReader.State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                batch.transactionConfig,
                listOf(current.event.rawData()),
                false
            )
        // A new batch starts with empty results and events lists. Run-command and done actions
        // fill or close it later.
        current is DatecsReader.State.TransactionAuthRequired &&
                current.transaction.id == batch.id ->
            DatecsReader.State.TransactionAuthBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                batch.transactionConfig,
                batch.commands,
                emptyList(),
                emptyList(),
                batch.approvedPayload,
                batch.declinedPayload
            )
        current is DatecsReader.State.TransactionAuthFastContactlessRequestSent &&
                current.transaction.id == batch.id -> DatecsReader.State.TransactionAuthBatch(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            batch.transactionConfig,
            batch.commands,
            emptyList(),
            emptyList(),
            batch.approvedPayload,
            batch.declinedPayload
        )
        else -> current
    }

    /**
     * There is no transaction id check here. Batch and standby states both move to waiting with
     * the command attached. Results and events gathered so far are kept. Any other state is handed
     * to throwIfConnected.
     */
    private fun reduce(
        current: ReaderState,
        command: Action.TransactionAuthorizerRunCommand
    ) =
        when (current) {
            is DatecsReader.State.TransactionAuthBatch -> DatecsReader.State.TransactionAuthBatchWaiting(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.commands,
                current.results,
                current.events,
                command.command,
                current.approvedPayload,
                current.declinedPayload
            )
            is DatecsReader.State.TransactionAuthBatchStandby -> DatecsReader.State.TransactionAuthBatchWaiting(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.commands,
                current.results,
                current.events,
                command.command,
                current.approvedPayload,
                current.declinedPayload
            )
            else -> this.throwIfConnected(current, command)
        }

    /**
     * An authorizer failure is applied only when the state is a TransactionAuthorizerState for the
     * same transaction id. A failure from a stale or different transaction leaves the state
     * unchanged.
     */
    private fun reduce(
        current: ReaderState,
        failed: Action.TransactionAuthorizerFailed
    ) = when {
        current is TransactionAuthorizerState &&
                current.transaction.id == failed.id -> when {
            // The order of checks decides the outcome. A detached reader wins over a stopped
            // transaction, and both win over sendAbort. sendAbort gives txStopped = false and
            // keeps the transaction config as initialTransactionConfig. Without it, txStopped =
            // true and the initial config is null.
            current is DatecsReader.State.TransactionAuthFastContactlessRequestSent -> when {
                current.isDetachedFromReader -> DatecsReader.State.TransactionFailedDetachedFromReader(
                    current.info,
                    current.stats, current.configuration,
                    current.transaction, current.transactionConfig, failed.reason
                )
                current.isTxStopped -> DatecsReader.State.TransactionDeclined(
                    current.info,
                    current.stats, current.configuration,
                    current.transaction, current.transactionConfig, failed.reason
                )
                failed.sendAbort -> DatecsReader.State.TransactionCanceling(
                    current.info,
                    current.stats, current.configuration,
                    current.transaction, failed.reason, txStopped = false,
                    rawDataOutResponse = null,
                    initialTransactionConfig = current.transactionConfig
                )
                else -> DatecsReader.State.TransactionCanceling(
                    current.info,
                    current.stats, current.configuration,
                    current.transaction, failed.reason, txStopped = true,
                    rawDataOutResponse = null, initialTransactionConfig = null
                )
            }
            current is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> when {
                current.isDetachedFromReader -> DatecsReader.State.TransactionFailedDetachedFromReader(
                    current.info, current.stats, current.configuration,
                    current.transaction, current.transactionConfig, failed.reason
                )
                else -> DatecsReader.State.TransactionDeclined(
                    current.info, current.stats, current.configuration,
                    current.transaction, current.transactionConfig, failed.reason
                )
            }
            current is DatecsReader.State.TransactionAuthFastContactlessApproved -> when {
                current.isDetachedFromReader -> DatecsReader.State.TransactionFailedDetachedFromReader(
                    current.info, current.stats, current.configuration,
                    current.transaction, current.transactionConfig, failed.reason
                )
                else -> DatecsReader.State.TransactionDeclined(
                    current.info, current.stats, current.configuration,
                    current.transaction, current.transactionConfig, failed.reason
                )
            }
            // && binds tighter than ||, so this matches a stopped TransactionAuthRequired or any
            // TransactionAuthCanceled, whether stopped or not. Everything else falls to
            // TransactionCanceling with txStopped = true.
            current is DatecsReader.State.TransactionAuthRequired &&
                    current.isTxStopped
                    || current is DatecsReader.State.TransactionAuthCanceled ->
                DatecsReader.State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    failed.reason
                )
            else -> DatecsReader.State.TransactionCanceling(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                failed.reason,
                txStopped = true,
                rawDataOutResponse = null
            )
        }
        else -> current
    }

    /**
     * Unlike the general failure reducer, this never goes through TransactionCanceling. Each shown
     * branch ends in TransactionDeclined or TransactionFailedDetachedFromReader. Only the three
     * fast contactless states listed can reach the detached-failure branch.
     */
    private fun reduce(
        current: ReaderState,
        failed: Action.TransactionAuthorizerFastContactlessFailed
    ) =
        when {
            current is TransactionAuthorizerState &&
                    current.transaction.id == failed.id -> when {
                current is DatecsReader.State.TransactionAuthFastContactlessDeclined ->
                    when {
                        current.isDetachedFromReader ->
                            DatecsReader.State.TransactionFailedDetachedFromReader(
                                current.info,
                                current.stats, current.configuration,
                                current.transaction, current.transactionConfig, failed.reason
                            )
                        else -> DatecsReader.State.TransactionDeclined(
                            current.info,
                            current.stats, current.configuration,
                            current.transaction, current.transactionConfig, failed.reason
                        )
                    }
                current is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold ->
                    when {
                        current.isDetachedFromReader ->
                            DatecsReader.State.TransactionFailedDetachedFromReader(
                                current.info, current.stats, current.configuration,
                                current.transaction, current.transactionConfig, failed.reason
                            )
                        else -> DatecsReader.State.TransactionDeclined(
                            current.info, current.stats, current.configuration,
                            current.transaction, current.transactionConfig, failed.reason
                        )
                    }
                current is DatecsReader.State.TransactionAuthFastContactlessApproved ->
                    when {
                        current.isDetachedFromReader ->
                            DatecsReader.State.TransactionFailedDetachedFromReader(
                                current.info, current.stats, current.configuration,
                                current.transaction, current.transactionConfig, failed.reason
                            )
                        else -> DatecsReader.State.TransactionDeclined(
                            current.info, current.stats, current.configuration,
                            current.transaction, current.transactionConfig, failed.reason
                        )
                    }
                else -> DatecsReader.State.TransactionDeclined(
                    current.info,
                    current.stats, current.configuration,
                    current.transaction, current.transactionConfig, failed.reason
                )
            }
            else -> current
        }

    /**
     * This has no id check. OnlinePinEntrance and an existing TransactionAuthBatchDone are
     * returned unchanged, so a repeated done action is a no-op there. Other states go to
     * throwIfConnected.
     */
    private fun reduce(
        current: ReaderState,
        done: Action.TransactionAuthorizerBatchDone
    ) = when (current) {
        is DatecsReader.State.TransactionAuthBatch ->
            DatecsReader.State.TransactionAuthBatchDone(
                current.info, current.stats,
                current.configuration, current.transaction,
                current.transactionConfig
            )
        is DatecsReader.State.TransactionAuthBatchStandby ->
            DatecsReader.State.TransactionAuthBatchDone(
                current.info, current.stats,
                current.configuration, current.transaction,
                current.transactionConfig
            )
        is DatecsReader.State.OnlinePinEntrance,
        is DatecsReader.State.TransactionAuthBatchDone -> current
        else -> this.throwIfConnected(current, done)
    }

    private fun reduce(
        current: ReaderState,
        request: Action.TransactionAuthorizerFastContactLessRequest
    ) =
        when {
            // isTxStopped is carried into the request-sent state. The failure reducer reads it
            // there to pick TransactionDeclined over TransactionCanceling.
            current is DatecsReader.State.TransactionAuthRequired &&
                    current.transaction.id == request.id ->
                DatecsReader.State.TransactionAuthFastContactlessRequestSent(
                    current.info, current.stats, current.configuration,
                    current.transaction, current.transactionConfig, isTxStopped = current.isTxStopped
                )
            else -> current
        }

    /**
     * This is reached only from the FastContactlessCommandFailed authorizer state. The failure
     * reason comes from the action, not the state.
     */
    private fun reduce(
        current: ReaderState,
        abort: Action.TransactionAuthorizerFastContactlessAbort
    ) =
        when {
            current is TransactionAuthorizerState.FastContactlessCommandFailed &&
                    current.transaction.id == abort.id ->
                DatecsReader.State.TransactionFailedDetachedFromReader(
                    current.info, current.stats, current.configuration,
                    current.transaction,
                    current.transactionConfig, abort.failureReason
                )
            else -> current
        }

    private fun reduce(
        current: ReaderState,
        reader: Action.TransactionAuthorizerFcCompletedDetachedFromReader
    ) =
        when {
            // An approved payload is recorded against a detached reader only after displaying the
            // approved message has failed. All other states ignore this action.
            current is TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed &&
                    current.transaction.id == reader.id ->
                DatecsReader.State.TransactionCompletedDetachedFromReader(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, reader.approvedPayload
                )
            else -> current
        }

    /**
     * OnlinePinEntrance and an existing approve-on-hold state are returned unchanged, so a
     * duplicate hold keeps the first approved payload.
     */
    private fun reduce(
        current: ReaderState,
        hold: Action.TransactionAuthorizerFastContactlessApproveOnHold
    ) =
        when (current) {
            is DatecsReader.State.TransactionAuthBatch ->
                DatecsReader.State.TransactionAuthFastContactlessApproveOnHold(
                    current.info,
                    current.stats, current.configuration, current.transaction,
                    current.transactionConfig, hold.approvedPayload, false
                )
            is DatecsReader.State.TransactionAuthBatchStandby ->
                DatecsReader.State.TransactionAuthFastContactlessApproveOnHold(
                    current.info,
                    current.stats, current.configuration, current.transaction,
                    current.transactionConfig, hold.approvedPayload, false
                )
            is DatecsReader.State.OnlinePinEntrance,
            is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> current
            else -> this.throwIfConnected(current, hold)
        }

    /**
     * This mirrors the approve-on-hold reducer with the declined payload. A duplicate action keeps
     * the first payload.
     */
    private fun reduce(
        current: ReaderState,
        hold: Action.TransactionAuthorizerFastContactlessDeclinedOnHold
    ) =
        when (current) {
            is DatecsReader.State.TransactionAuthBatch ->
                DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold(
                    current.info,
                    current.stats, current.configuration, current.transaction,
                    current.transactionConfig, hold.declinedPayload, false
                )
            is DatecsReader.State.TransactionAuthBatchStandby ->
                DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold(
                    current.info,
                    current.stats, current.configuration, current.transaction,
                    current.transactionConfig, hold.declinedPayload, false
                )
            is DatecsReader.State.OnlinePinEntrance,
            is DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold -> current
            else -> this.throwIfConnected(current, hold)
        }

    private fun reduce(
        current: ReaderState,
        restart: Action.TransactionAuthorizerFastContactlessRestart
    ) =
        when {
            // A restart that is not detached returns to HasFinalAmount built from
            // restart.transaction, not the declined one. The old transactionConfig is dropped. A
            // detached reader cannot restart and fails with the current transaction instead.
            current is DatecsReader.State.TransactionAuthFastContactlessDeclined ->
                when {
                    current.transaction.id == restart.transaction.id ->
                        when {
                            current.isDetachedFromReader ->
                                DatecsReader.State.TransactionFailedDetachedFromReader(
                                    current.info,
                                    current.stats, current.configuration,
                                    current.transaction, current.transactionConfig,
                                    restart.failureReason
                                )
                            else -> DatecsReader.State.HasFinalAmount(
                                current.info,
                                current.stats, current.configuration,
                                restart.transaction
                            )
                        }
                    else -> current
                }
            else -> current
        }
    private fun reduce(
        current: ReaderState,
        validated: Action.SetTransactionValidated
    ) =
        when {
            // The validated state keeps isDetachedFromReader from validation, so later steps still
            // know the reader was detached.
            current is DatecsReader.State.TransactionValidating -> when {
                current.transaction.id == validated.id ->
                    DatecsReader.State.TransactionValidated(
                        current.info,
                        current.stats, current.configuration, current.transaction,
                        current.transactionConfig, validated.payload,
                        current.isDetachedFromReader
                    )
                else -> current
            }
            else -> current
        }

    private fun reduce(
        current: ReaderState,
        restart: Action.TransactionValidationRestart
    ) =
        when {
            current is DatecsReader.State.TransactionValidating -> when {
                // Same rule as the fast contactless restart. A detached reader fails, otherwise
                // the flow restarts from HasFinalAmount with the transaction carried by the
                // action.
                current.transaction.id == restart.transaction.id -> when {
                    current.isDetachedFromReader ->
                        DatecsReader.State.TransactionFailedDetachedFromReader(
                            current.info,
                            current.stats, current.configuration,
                            current.transaction,
                            current.transactionConfig, restart.failureReason
                        )
                    else -> DatecsReader.State.HasFinalAmount(
                        current.info,
                        current.stats, current.configuration, restart.transaction
                    )
                }
                else -> current
            }
            else -> current
        }
    /**
     * There is no transaction id check. Signature collection can start after normal validation or
     * straight from a fast contactless approval. Other states go to throwIfConnected.
     */
    private fun reduce(
        current: ReaderState,
        signature: Action.TransactionRequireSignature
    ) =
        when (current) {
            is DatecsReader.State.TransactionValidated ->
                DatecsReader.State.SignatureCollecting(
                    current.info,
                    current.stats, current.configuration, current.transaction,
                    current.transactionConfig, signature.merchantInfo, signature.payload,
                    signature.message, signature.readerPrompt
                )
            is DatecsReader.State.TransactionAuthFastContactlessApproved ->
                DatecsReader.State.SignatureCollecting(
                    current.info,
                    current.stats, current.configuration, current.transaction,
                    current.transactionConfig, signature.merchantInfo, signature.payload,
                    signature.message, signature.readerPrompt
                )
            else -> this.throwIfConnected(current, signature)
        }
    private fun reduce(
        current: ReaderState,
        collected: Action.TransactionSignatureCollected
    ) =
        when (current) {
            is DatecsReader.State.SignatureCollecting -> when {
                // The collected signature is stored only for the matching transaction. The
                // trailing false is passed positionally to SignatureCollected.
                current.transaction.id == collected.id ->
                    DatecsReader.State.SignatureCollected(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.merchantInfo,
                        current.payload,
                        collected.signature,
                        false
                    )
                else -> current
            }
            else -> current
        }

    /**
     * Any signature-collector state with a matching id is declined. A failure for another
     * transaction is ignored.
     */
    private fun reduce(
        current: ReaderState,
        failed: Action.TransactionSignatureFailed
    ) =
        when (current) {
            is TransactionSignatureCollectorState -> when {
                current.transaction.id == failed.id ->
                    DatecsReader.State.TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        failed.reason
                    )
                else -> current
            }
            else -> current
        }

    private fun reduce(
        current: ReaderState,
        failed: Action.SetValidationFailed
    ) =
        when (current) {
            is DatecsReader.State.TransactionValidating -> when {
                // A detached reader ends in the detached-failure state rather than an ordinary
                // decline.
                current.transaction.id == failed.id -> when {
                    current.isDetachedFromReader ->
                        DatecsReader.State.TransactionFailedDetachedFromReader(
                            current.info,
                            current.stats, current.configuration,
                            current.transaction,
                            current.transactionConfig, failed.reason
                        )
                    else -> DatecsReader.State.TransactionDeclined(
                        current.info,
                        current.stats, current.configuration,
                        current.transaction,
                        current.transactionConfig, failed.reason
                    )
                }
                else -> current
            }
            else -> current
        }

}
