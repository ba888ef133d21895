/*
 * Runs one card payment on a card terminal through an MpiClient. It registers a card-status
 * handler that feeds a blocking queue, optionally tries contactless first, then waits for an
 * inserted or swiped card. It then tries the chip, falls back to a magnetic-stripe read when the
 * chip allows it, and verifies a swipe by online PIN or signature. Two AtomicBoolean fields live
 * across calls: transactionStarted stops a second startTransaction on the same instance, and
 * abortRequested, set by abortTransaction, is checked after blocking terminal calls and passed
 * into the contactless, chip and PIN helpers. Failures reach the caller as HipsException carrying
 * a localized message and an internal reason code.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps

import com.obdatra.sdk.android.terminal.miura.CommandUtil
import com.obdatra.sdk.android.terminal.miura.MpiClient
import com.obdatra.sdk.android.terminal.miura.Result
import com.obdatra.sdk.android.terminal.miura.api.utils.DisplayTextUtils
import com.obdatra.sdk.android.terminal.miura.enums.InterfaceType
import com.obdatra.sdk.android.terminal.miura.enums.OnlinePINError
import com.obdatra.sdk.android.terminal.miura.enums.TransactionResponse
import com.obdatra.sdk.android.terminal.miura.enums.TransactionType as MiuraTransactionType
import com.obdatra.sdk.android.terminal.miura.events.MpiEventHandler
import com.obdatra.sdk.android.terminal.miura.tlv.CardData
import com.obdatra.sdk.android.terminal.miura.tlv.Description
import com.obdatra.sdk.android.terminal.miura.tlv.HexUtil
import com.obdatra.sdk.android.terminal.miura.tlv.TLVObject
import com.obdatra.sdk.core.internal.InternalReasonCode
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.PaymentBundle
import com.obdatra.sdk.core.internal.model.TerminalSettings
import com.obdatra.sdk.core.internal.result.PaymentResult
import com.obdatra.sdk.core.internal.terminal.types.miura.utils.apache.Hex
import com.obdatra.sdk.core.internal.terminal.types.miura.utils.displayOnTerminal
import com.obdatra.sdk.core.internal.terminal.types.miura.utils.displayTextOnTerminal
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode.CANCELLED_BY_USER
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode.TECHNICAL_ERROR
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode.TIMEOUT
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode.UNEXPECTED_ERROR
import com.obdatra.sdk.core.internal.types.PosEntryMode
import com.obdatra.sdk.hips.common.model.TransactionType

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Upper bound in milliseconds (30 s) for one poll of the card-status queue, used by both
 * waitForCardData and waitForSwipeFallbackEvent.
 */
private const val DEFAULT_CARD_WAIT_TIMEOUT_MILLIS = 30000L

/**
 * One instance is bound to one device interface, and every terminal call made through the class's
 * own methods goes to that interface. The exceptions are the two status calls in startTransaction
 * that go to InterfaceType.MPI, and startPinTransaction, which takes its own deviceInterface
 * parameter that shadows this property.
 */
internal class MiuraEmvTransactionStep(
    private val deviceInterface: InterfaceType,
    private val logger: Logger
) {

    /**
     * Claimed by compareAndSet at the top of startTransaction. It is cleared only by
     * abortPendingTransactions, finalize and the two restart returns in startTransaction. Until
     * one of those runs, another startTransaction on this instance throws
     * PAYMENT_START_TRANSACTION_ALREADY_STARTED.
     */
    private val transactionStarted: AtomicBoolean = AtomicBoolean(false)
    /**
     * Set by abortTransaction and cleared only in finalize. Once set, every later
     * continueTransaction and online PIN request on this instance ends in CANCELLED_BY_USER.
     */
    private val abortRequested: AtomicBoolean = AtomicBoolean(false)
    private val logTag = MiuraEmvTransactionStep::class.java.simpleName
    /**
     * Fixed at the default; nothing in this class changes it.
     */
    private val cardWaitTimeoutMillis = DEFAULT_CARD_WAIT_TIMEOUT_MILLIS
    /**
     * Remembers the most recently registered handler so the finally block of startTransaction can
     * deregister it. Each monitorCardStatus call overwrites it.
     */
    private var cardStatusHandler: MpiEventHandler<CardData>? = null

    /**
     * Builds a new queue for each call and registers a handler that adds an entry only when a card
     * is ready to process. The handler returns that queue, so the waits in startTransaction can
     * block on events that were queued earlier, for example during the contactless attempt.
     */
    private fun monitorCardStatus(mpiClient: MpiClient): BlockingQueue<EmvCardData> {
        val cardStatus = LinkedBlockingQueue<EmvCardData>()
        // Captured and incremented by the handler lambda; it only numbers the log lines.
        var nbrOfReads: Int = 0
        val cardStatusChanged = MpiEventHandler<CardData> { cardData: CardData ->
            nbrOfReads++;
            logger.log(logTag, "CardStatusChanged MpiEventHandler<CardData> Updated: $nbrOfReads isCardPresent: ${cardData.cardStatus.isCardPresent} isEMVCompatible: ${cardData.cardStatus.isEMVCompatible} Queue: ${cardStatus.size}")
            val readCount = nbrOfReads
            // The chip check comes first. The swipe check runs only when the chip check reports no
            // card present, so data showing an inserted chip is queued as a chip event even if
            // swipe data is also present.
            val status = MiuraChipTransaction.canProcessEmvChip(cardData)
            val (readyToProcess, newStatus) = when (status) {
                EmvCardStatus.CardInsertedOk -> {
                    true to status
                }

                // An incompatible chip is still queued as ready. startTransaction then maps it to
                // CARD_READ_ERROR_MSR_ALLOWED and asks for a swipe.
                EmvCardStatus.CardIncompatibleError -> {
                    true to status
                }

                // With no chip present, the event is ready only when the swipe check returns
                // CardSwipeOk, and the swipe status replaces NoCardPresentError in the queued
                // entry.
                EmvCardStatus.NoCardPresentError -> {
                    val swipeStatus = MiuraSwipeTransaction.canProcessMagSwipe(cardData)
                    (swipeStatus == EmvCardStatus.CardSwipeOk) to
                            swipeStatus
                }

                else -> {
                    // Any other chip status is dropped, and whoever waits on the queue keeps
                    // blocking until its timeout.
                    false to status
                }
            }

            if (readyToProcess) {
                logger.log(
                    logTag,
                    "CardStatusChanged MpiEventHandler<CardData> Updated: $readCount isCardPreset $readyToProcess Queue: ${cardStatus.size}"
                )
                // The queue is created with the default capacity of Integer.MAX_VALUE, so offer
                // returns false only when that many entries are waiting. A false result is just
                // logged and the event is lost.
                val isCardStatusOfferSuccess = cardStatus.offer(EmvCardData(newStatus, cardData))
                logger.log(
                    logTag,
                    "CardStatusChanged MpiEventHandler<CardData> Updated: $readCount isCardStatusOfferSuccess $isCardStatusOfferSuccess Queue: ${cardStatus.size} Polling should stop...."
                )
                if (!isCardStatusOfferSuccess) {
                    logger.log(
                        logTag,
                        "CardStatusChanged MpiEventHandler<CardData> Updated: $readCount cardStatus.offer failed"
                    )
                }
            }
        }

        //Check if there is a card present
        cardStatusHandler = cardStatusChanged
        // The handler is registered before the status request below, so an event caused by that
        // request reaches the handler. The same status request is sent again before the swipe
        // fallback in startTransaction.
        mpiClient.mpiEvents.CardStatusChanged.register(cardStatusChanged)
        mpiClient.cardStatus(deviceInterface, true, false, true, true, true)
        return cardStatus
    }

    @Suppress("SameParameterValue")
    fun abortPendingTransactions(mpiClient: MpiClient?): Boolean {
        transactionStarted.set(false);
        var abortSuccess = false
        abortSuccess = mpiClient?.abortTransaction(deviceInterface) == true
        logger.log(logTag, "abortTransaction $abortSuccess");
        return abortSuccess;
    }


    /**
     * Sets abortRequested before asking the terminal to abort. A startTransaction helper or
     * continueTransaction whose terminal call returns after this point then throws
     * CANCELLED_BY_USER instead of using the result. The flag stays set whether or not the
     * terminal accepts the abort.
     */
    fun abortTransaction(mpiClient: MpiClient): Boolean {
        logger.log(logTag, "abortTransaction");
        abortRequested.set(true)
        val abortTransaction = mpiClient.abortTransaction(deviceInterface) == true
        if (!abortTransaction) {
            logger.log(logTag, "abortTransaction failed");
        }
        return abortTransaction
    }


    /**
     * Waits for a swipe event after the chip has requested fallback. Each pass sleeps 100 ms and
     * then polls for up to the full 30 s. Entries that are not CardSwipeOk, such as the chip still
     * being reported inserted, are taken off the queue and dropped. Elapsed time is checked only
     * between passes, so a pass that starts at 29.9 s can poll until about 60 s. The result is the
     * last polled value, which may be a non-swipe entry if the budget ran out right after
     * receiving one; the swipe check in startTransaction then rejects it.
     */
    private fun waitForSwipeFallbackEvent(cardStatus: BlockingQueue<EmvCardData>): EmvCardData? {
        var elapsed = 0L
        val start = System.currentTimeMillis()
        logger.log(logTag, "CardStatusChanged waitForSwipeFallbackEvent Queue: ${cardStatus.size}");
        return try {
            var swipeFallbackOrTimeout = false
            var emvCardData: EmvCardData? = null;
            while (!swipeFallbackOrTimeout && elapsed < cardWaitTimeoutMillis) {
                logger.log(
                    logTag,
                    "CardStatusChanged waitForSwipeFallbackEvent Start polling.. elapsed $elapsed"
                )
                Thread.sleep(100)
                emvCardData = cardStatus.poll(cardWaitTimeoutMillis, TimeUnit.MILLISECONDS)
                logger.log(
                    logTag,
                    "CardStatusChanged waitForSwipeFallbackEvent Stop polling.. $emvCardData"
                )
                swipeFallbackOrTimeout = emvCardData?.emvCardStatus == EmvCardStatus.CardSwipeOk
                elapsed = System.currentTimeMillis() - start
            }

            // Null here means the final poll returned nothing within its 30 s.
            if (emvCardData == null) {
                logger.log(
                    logTag,
                    "CardStatusChanged waitForSwipeFallbackEvent Card not swiped after $cardWaitTimeoutMillis ms! Cancelling transaction"
                )
                return null
            }

            emvCardData;
        } catch (_: InterruptedException) {
            logger.log(
                logTag,
                "CardStatusChanged waitForSwipeFallbackEvent Interrupted whilst reading card data? Cancelling transaction"
            )
            null
        }
    }

    /**
     * Expects hipsTlv as a hex string. It is decoded to bytes, parsed into TLV objects, wrapped in
     * a Command_Data TLV and handed to the terminal's continueTransaction. An abort is checked
     * both before and after that blocking call. A terminal error becomes UNEXPECTED_ERROR. On
     * success, the given posEntryMode is returned unchanged with the result value.
     */
    fun continueTransaction(
        hipsTlv: String,
        paymentBundle: PaymentBundle,
        posEntryMode: PosEntryMode,
        mpiClient: MpiClient?
    ): EmvTransactionResponse {
        // A null client fails before any decoding, with reason
        // PAYMENT_CONTINUE_TRANSACTION_MPI_CLIENT_NOT_INIT.
        if (mpiClient == null) throw HipsException(TECHNICAL_ERROR, paymentBundle.terminalSettings.locale["hips_core_decline_error_technical_error"], InternalReasonCode.PAYMENT_CONTINUE_TRANSACTION_MPI_CLIENT_NOT_INIT)
        if (abortRequested.get()) throw HipsException(CANCELLED_BY_USER, paymentBundle.terminalSettings.locale["hips_core_decline_error_cancelled_by_user"], InternalReasonCode.PAYMENT_CONTINUE_TRANSACTION_ABORTED)

        val tlvBuff = hipsTlv.toCharArray()
        val tlvBytes: ByteArray = Hex.decodeHex(tlvBuff)
        // Parsing happens before the try block, so a malformed hex or TLV input escapes without
        // the terminal abort done in the catch below.
        val tlvObjectsList = TLVParser.decode(tlvBytes)
        val tlvObjectsContinue =
            TLVObject(Description.Command_Data, tlvObjectsList)
        logger.log(logTag, "continueTransaction hipsTlv $hipsTlv");
        logger.log(logTag, "continueTransaction tlvBytes $tlvBytes");
        logger.log(logTag, "continueTransaction tlvObjectsList $tlvObjectsList");
        logger.log(logTag, "continueTransaction tlvObjectsContinue $tlvObjectsContinue");

        try {
            val continueTransactionResult = mpiClient.continueTransaction(deviceInterface, tlvObjectsContinue)
            logger.log(logTag, "continueTransactionResult isError: ${continueTransactionResult.isError}");

            // This check runs after the terminal returns, so an abort requested while the terminal
            // was busy overrides even a successful result.
            if (abortRequested.get()) throw HipsException(CANCELLED_BY_USER, paymentBundle.terminalSettings.locale["hips_core_decline_error_cancelled_by_user"], InternalReasonCode.PAYMENT_CONTINUE_TRANSACTION_TRY)
            if (continueTransactionResult.isError) {
                logger.log(logTag, "continueTransactionResult error: ${continueTransactionResult.asError().error.name}")
                throw HipsException(UNEXPECTED_ERROR, paymentBundle.terminalSettings.locale["hips_core_decline_error_unexpected_error"], InternalReasonCode.PAYMENT_CONTINUE_TRANSACTION_TRY)
            }

            return EmvTransactionResponse.Success(continueTransactionResult.asSuccess().value, posEntryMode = posEntryMode)

        } catch (e: EmvTransactionException) {
            logger.log(logTag, "process() exception! msg:{} ${e.message} $e")
            logger.log(logTag, "errCode: {} ${e.response}")
            logger.log(logTag, "mAbortAttempted ${abortRequested.get()}")
            @Suppress("KotlinConstantConditions")
            mpiClient.abortTransaction(deviceInterface)
            throw HipsException(
                UNEXPECTED_ERROR,
                paymentBundle.terminalSettings.locale["hips_core_decline_error_unexpected_error"], InternalReasonCode.PAYMENT_CONTINUE_TRANSACTION_FAILED
            )
        }
    }

    /**
     * This is how Kotlin declares Object.finalize. It runs, if at all, when the garbage collector
     * reclaims the instance, and it is the only code that clears abortRequested.
     */
    protected fun finalize() {
        logger.log(logTag, "finalize");
        abortRequested.set(false);
        transactionStarted.set(false)
    }

    /**
     * Handles one card presentation from prompt to card data. It claims transactionStarted, maps
     * the request type, starts card monitoring, and may try contactless. It then prompts for a
     * card, waits up to 30 s, and attempts chip processing. If the chip allows it, it switches to
     * swipe, and any accepted swipe is verified by PIN or signature. It returns Success,
     * MagSwipeTransaction or a restart response, or throws HipsException. Every exit after
     * monitoring starts deregisters the handler in finally.
     */
    fun startTransaction(paymentBundle: PaymentBundle, preferredPosEntryMode: PosEntryMode, emitter: ObservableEmitter<PaymentResult>, mpiClient: MpiClient?): EmvTransactionResponse {
        if (!transactionStarted.compareAndSet(false, true))
            throw HipsException(
                TECHNICAL_ERROR,
                paymentBundle.terminalSettings.locale["hips_core_decline_error_technical_error"], InternalReasonCode.PAYMENT_START_TRANSACTION_ALREADY_STARTED
            )
        // This check runs after transactionStarted was claimed above, so a null client fails with
        // that flag already set.
        if (mpiClient == null) throw HipsException(TECHNICAL_ERROR, paymentBundle.terminalSettings.locale["hips_core_decline_error_technical_error"], InternalReasonCode.PAYMENT_START_TRANSACTION_MPI_CLIENT_NOT_INIT)

        // Only a PURCHASE with a non-zero cashbackAmount becomes PurchaseWithCashback. Every other
        // request type is sent to the terminal as a plain Purchase.
        val miuraType = when (paymentBundle.hipsPaymentRequest.transactionType) {
            TransactionType.PURCHASE -> {
                if (paymentBundle.cashbackAmount == 0) {
                    MiuraTransactionType.Purchase;
                } else {
                    MiuraTransactionType.PurchaseWithCashback
                }
            }

            else -> {
                MiuraTransactionType.Purchase
            }
        }

        try {
            // Monitoring starts before the contactless attempt. A card inserted or swiped while
            // contactless is running is therefore already queued when waitForCardData polls.
            val cardStatus = monitorCardStatus(mpiClient)

            // Stays null unless contactless ran and ended with one of the four responses that
            // continue to the insert-or-swipe stage below.
            var contactlessError: TransactionResponse? = null
            when (preferredPosEntryMode) {
                PosEntryMode.PROXIMITY_PAYMENT_USING_ICC -> {
                    emitter.onNext(PaymentResult.StartContactlessTransaction(paymentBundle))
                    val contactlessTransaction =
                        MiuraContactlessTransaction.tryContactlessTransaction(
                            deviceInterface,
                            miuraType,
                            paymentBundle,
                            abortRequested,
                            mpiClient
                        )
                    // On Success the card-status queue is handed back with the response. The
                    // finally block still deregisters the handler that feeds it.
                    when (contactlessTransaction) {
                        is ContactlessResult.Success -> {
                            return EmvTransactionResponse.Success(contactlessTransaction.result.value, posEntryMode = PosEntryMode.PROXIMITY_PAYMENT_USING_ICC, cardStatusQueue = cardStatus)
                        }

                        is ContactlessResult.Failure -> {

                            when (val result = contactlessTransaction.result.error) {
                                // Both of these responses tell the customer to use another entry
                                // method. The response is kept only to choose the prompt shown
                                // below.
                                TransactionResponse.CONTACTLESS_INSERT_OR_SWIPE,
                                TransactionResponse.CONTACTLESS_INSERT_CARD -> {
                                    contactlessError = result;
                                }

                                TransactionResponse.USER_CANCELLED -> {
                                    throw HipsException(CANCELLED_BY_USER, paymentBundle.terminalSettings.locale["hips_core_decline_error_cancelled_by_user"], InternalReasonCode.PAYMENT_START_TRANSACTION_TRY_CONTACTLESS)
                                }

                                TransactionResponse.CONTACTLESS_TIMEOUT -> {
                                    throw HipsException(TIMEOUT, paymentBundle.terminalSettings.locale["hips_core_decline_error_timeout"], InternalReasonCode.PAYMENT_START_TRANSACTION_TRY_CONTACTLESS)
                                }

                                // Clears transactionStarted so the caller can immediately call
                                // startTransaction again for a different card.
                                TransactionResponse.CONTACTLESS_INSERT_SWIPE_OR_OTHER_CARD -> {
                                    transactionStarted.set(false);
                                    return EmvTransactionResponse.RestartTransactionWithNewCard;
                                }

                                // The card was inserted or swiped during the contactless attempt,
                                // so the event should already be queued. A swipe here also skips
                                // the chip step later.
                                TransactionResponse.CONTACTLESS_ABORT_BY_SWIPE,
                                TransactionResponse.CONTACTLESS_ABORT_BY_CARD_INSERT -> {
                                    //contactlessError is CONTACTLESS_ABORT_BY_SWIPE or CONTACTLESS_ABORT_BY_CARD_INSERT
                                    contactlessError = result;
                                }

                                else -> {
                                    // The unhandled response value is appended to the localized
                                    // message so logs show which response ended the attempt.
                                    throw HipsException(
                                        UNEXPECTED_ERROR,
                                        paymentBundle.terminalSettings.locale["hips_core_decline_error_unexpected_error"] + " ${result.mValue}", InternalReasonCode.PAYMENT_START_TRANSACTION_TRY_CONTACTLESS
                                    )
                                }
                            }
                        }
                    }
                }

                else -> {}
            }

            // Chooses the prompt, checking in this order. Contactless INSERT_OR_SWIPE or an
            // UNSPECIFIED preference shows the insert-or-swipe image. An ICC preference or
            // contactless INSERT_CARD shows insert-card text. A contactless abort by swipe or
            // insert shows processing text, because the card is already there. Any other
            // preference with no contactless error shows no prompt and just waits.
            if (contactlessError == TransactionResponse.CONTACTLESS_INSERT_OR_SWIPE || preferredPosEntryMode == PosEntryMode.UNSPECIFIED) {
                emitter.onNext(PaymentResult.InsertOrSwipe)
                mpiClient.displayOnTerminal(
                    "\n" + paymentBundle.terminalSettings.locale["hips_core_transaction_insert_or_swipe"],
                    "hips-insert-or-swipe.png",
                    paymentBundle.terminalSettings.terminalType,
                    interfaceType = deviceInterface
                )
            } else if (preferredPosEntryMode == PosEntryMode.INTEGRATED_CIRCUIT_CARD_READ ||
                contactlessError == TransactionResponse.CONTACTLESS_INSERT_CARD
            ) {
                emitter.onNext(PaymentResult.InsertCard)
                mpiClient.displayTextOnTerminal(
                    "\n" + paymentBundle.terminalSettings.locale["hips_core_transaction_insert_card"], interfaceType = deviceInterface
                )
            } else if (contactlessError == TransactionResponse.CONTACTLESS_ABORT_BY_SWIPE || contactlessError == TransactionResponse.CONTACTLESS_ABORT_BY_CARD_INSERT) {
                mpiClient.displayTextOnTerminal(
                    "\n" + paymentBundle.terminalSettings.locale["hips_core_transaction_processing"], interfaceType = deviceInterface
                )
            }

            // Takes the first queued card event, which may have been queued before this line. If
            // nothing arrives within 30 s the payment fails with TIMEOUT.
            var emvCardStatus = waitForCardData(cardStatus)
                ?: throw HipsException(TIMEOUT, paymentBundle.terminalSettings.locale["hips_core_decline_error_timeout"], InternalReasonCode.PAYMENT_START_TRANSACTION_WAIT_FOR_CARD_DATA)
            mpiClient.cardStatus(
                InterfaceType.MPI, false, false, false, false, false
            ) // Hibernate Card Status listener

            // Set when the chip step allows a magnetic-stripe fallback. It drives the swipe prompt
            // below and the POS entry mode chosen by getPosEntryFallbackStrategy.
            var requestSwipeFallback: TransactionResponse? = null;
            //If contactless transaction is aborted by a swipe, skip reading chip
            if (contactlessError != TransactionResponse.CONTACTLESS_ABORT_BY_SWIPE) {
                // The chip status is checked again on the queued data. For a swipe-only event
                // neither branch below matches, so the data goes straight to the swipe step.
                val chipStatus = MiuraChipTransaction.canProcessEmvChip(emvCardStatus.cardData)
                if (chipStatus == EmvCardStatus.CardInsertedOk) {
                    emitter.onNext(PaymentResult.StartChipTransaction(paymentBundle))
                    mpiClient.displayTextOnTerminal(
                        "\n" + paymentBundle.terminalSettings.locale["hips_core_transaction_processing"], interfaceType = deviceInterface
                    )
                    val chipTransaction = MiuraChipTransaction.tryChipTransaction(deviceInterface, miuraType, paymentBundle, abortRequested, mpiClient)
                    when (chipTransaction) {
                        is EmvChipResult.Success -> {
                            // Chip success returns the terminal result with
                            // INTEGRATED_CIRCUIT_CARD_READ and the bundle's scaOriginalPaymentId.
                            return EmvTransactionResponse.Success(chipTransaction.result.value, cardStatusQueue = cardStatus, scaOriginalPaymentId = paymentBundle.scaOriginalPaymentId, posEntryMode = PosEntryMode.INTEGRATED_CIRCUIT_CARD_READ)
                        }

                        is EmvChipResult.Failure -> {
                            when (val result = chipTransaction.result.error) {
                                // The chip failed but the terminal allows the stripe, so the code
                                // falls through to the swipe fallback instead of failing.
                                TransactionResponse.UNSUPPORTED_CARD_MSR_ALLOWED,
                                TransactionResponse.CARD_READ_ERROR_MSR_ALLOWED -> {
                                    requestSwipeFallback = result
                                }

                                TransactionResponse.USER_CANCELLED -> {
                                    throw HipsException(CANCELLED_BY_USER, paymentBundle.terminalSettings.locale["hips_core_decline_error_cancelled_by_user"], InternalReasonCode.PAYMENT_START_TRANSACTION_TRY_CHIP)
                                }
                                else -> {
                                    throw HipsException(
                                        UNEXPECTED_ERROR,
                                        paymentBundle.terminalSettings.locale["hips_core_decline_error_unexpected_error"] + " ${result.mValue}", InternalReasonCode.PAYMENT_START_TRANSACTION_TRY_CHIP
                                    )
                                }
                            }
                        }
                    }
                } else if (chipStatus == EmvCardStatus.CardIncompatibleError) {
                    // An incompatible chip is treated the same as a read error with stripe
                    // allowed. That gives it the swipe prompt and ICC_FALLBACK_TO_MAGNETIC_STRIPE.
                    requestSwipeFallback = TransactionResponse.CARD_READ_ERROR_MSR_ALLOWED
                }
            }

            // Status reporting was paused after the first card event, so it is turned back on
            // before asking for a swipe. The handler registered earlier is still feeding the same
            // queue.
            if (requestSwipeFallback == TransactionResponse.CARD_READ_ERROR_MSR_ALLOWED || requestSwipeFallback == TransactionResponse.UNSUPPORTED_CARD_MSR_ALLOWED) {
                mpiClient.cardStatus(deviceInterface, true, false, true, true, true)
                emitter.onNext(PaymentResult.SwipeCard)
                mpiClient.displayTextOnTerminal(
                    "\n" + paymentBundle.terminalSettings.locale["hips_core_transaction_swipe_card"], interfaceType = deviceInterface
                )


                // Replaces the chip event with the swipe event, so the swipe check below sees the
                // swiped card's data. No swipe within the wait gives TIMEOUT with
                // PAYMENT_START_TRANSACTION_WAIT_FOR_SWIPE_DATA.
                emvCardStatus = waitForSwipeFallbackEvent(cardStatus)
                    ?: throw HipsException(TIMEOUT, paymentBundle.terminalSettings.locale["hips_core_decline_error_timeout"], InternalReasonCode.PAYMENT_START_TRANSACTION_WAIT_FOR_SWIPE_DATA)
                mpiClient.cardStatus(
                    InterfaceType.MPI, false, false, false, false, false
                ) // Hibernate Card Status listener
            }


            // For example, a chip read error with stripe allowed gives
            // ICC_FALLBACK_TO_MAGNETIC_STRIPE. A card swiped straight after the insert-or-swipe
            // prompt leaves both inputs null and gives MAGNETIC_STRIPE_READ.
            val posEntryFallbackStrategy =
                getPosEntryFallbackStrategy(contactlessError, requestSwipeFallback)

            // The card data, whether the first event or the fallback event, must pass the swipe
            // check. Otherwise the code reaches the UNEXPECTED_ERROR below.
            val canProcessMagSwipe = MiuraSwipeTransaction.canProcessMagSwipe(emvCardStatus.cardData)
            if (canProcessMagSwipe == EmvCardStatus.CardSwipeOk) {
                val magSwipeSummary = MagSwipeSummary(
                    emvCardStatus.cardData.maskedTrack2Data,
                    emvCardStatus.cardData.sredData,
                    emvCardStatus.cardData.sredKSN,
                    emvCardStatus.cardData.plainTrack1Data,
                    emvCardStatus.cardData.plainTrack2Data,
                    emvCardStatus.cardData.plainTrack1String,
                    emvCardStatus.cardData.plainTrack2String,
                    emvCardStatus.cardData.plainTrack3String
                )

                // A plain swipe of a card that demands chip use is sent back as
                // RestartTransactionWithInsertCard. After a chip fallback, the same card is
                // accepted by swipe because the entry mode is then
                // ICC_FALLBACK_TO_MAGNETIC_STRIPE.
                val isChipInsertRequired = magSwipeSummary.isChipInsertRequired();
                logger.log(logTag, "SWIPE TRANSACTION PosEntry: $posEntryFallbackStrategy isChipInsertRequired: $isChipInsertRequired")
                if (posEntryFallbackStrategy == PosEntryMode.MAGNETIC_STRIPE_READ && isChipInsertRequired) {
                    transactionStarted.set(false);
                    return EmvTransactionResponse.RestartTransactionWithInsertCard
                }

                emitter.onNext(PaymentResult.StartSwipeTransaction(paymentBundle))
                //Debug Purposes Only
                if (emvCardStatus.cardData.maskedTrack2Data != null) logger.log(logTag, HexUtil.bytesToHexStrings(emvCardStatus.cardData.maskedTrack2Data.raw))

                // Failure carries a ready HipsException, which is thrown unchanged. Both success
                // kinds return the fallback entry mode and the card-status queue.
                val verifySwipeCardholder = verifySwipeCardholder(magSwipeSummary, deviceInterface, paymentBundle, abortRequested, mpiClient)
                when (verifySwipeCardholder) {
                    is EmvSwipeResult.OnlinePinSuccess -> {
                        return EmvTransactionResponse.MagSwipeTransaction(
                            verifySwipeCardholder.onlinePinSummary.pinData,
                            verifySwipeCardholder.onlinePinSummary.pinKSN,
                            verifySwipeCardholder.magSwipeSummary,
                            posEntryMode = posEntryFallbackStrategy,
                            scaOriginalPaymentId = paymentBundle.scaOriginalPaymentId,
                            cardStatusQueue = cardStatus
                        )
                    }

                    is EmvSwipeResult.SignatureSuccess -> {
                        return EmvTransactionResponse.MagSwipeTransaction(
                            posEntryMode = posEntryFallbackStrategy,
                            magSwipeSummary = verifySwipeCardholder.magSwipeSummary,
                            scaOriginalPaymentId = paymentBundle.scaOriginalPaymentId,
                            cardStatusQueue = cardStatus
                        )
                    }

                    is EmvSwipeResult.Failure -> {
                        throw verifySwipeCardholder.hipsException
                    }
                }
            }

            // Reached when the final card data is neither a finished chip transaction nor a valid
            // swipe, for example an inserted card whose chip status is neither ok nor
            // incompatible.
            throw HipsException(UNEXPECTED_ERROR, paymentBundle.terminalSettings.locale["hips_core_decline_error_unexpected_error"], InternalReasonCode.PAYMENT_START_TRANSACTION_TRY_SWIPE)

        } catch (e: EmvTransactionException) {
            // Same conversion as in continueTransaction, reported with reason
            // PAYMENT_START_TRANSACTION_FAILED.
            logger.log(logTag, "process() exception! msg:{} ${e.message} $e")
            logger.log(logTag, "errCode: {} ${e.response}")
            logger.log(logTag, "mAbortAttempted ${abortRequested.get()}")
            @Suppress("KotlinConstantConditions")
            mpiClient.abortTransaction(deviceInterface)
            throw HipsException(
                UNEXPECTED_ERROR,
                paymentBundle.terminalSettings.locale["hips_core_decline_error_unexpected_error"], InternalReasonCode.PAYMENT_START_TRANSACTION_FAILED
            )
        } finally {
            // Every exit deregisters this call's handler, so it stops feeding a queue no one reads.
            mpiClient.mpiEvents.CardStatusChanged.deregister(cardStatusHandler)
        }
    }

    companion object {
        /**
         * Any MSR-allowed response from either step means ICC_FALLBACK_TO_MAGNETIC_STRIPE, and
         * anything else, including two nulls, means MAGNETIC_STRIPE_READ. In startTransaction the
         * contactless argument is always one of four contactless responses or null, none of which
         * matches the first two checks, so the chip response decides there.
         */
        internal fun getPosEntryFallbackStrategy(
            contactlessTransactionResponse: TransactionResponse?,
            chipTransactionResponse: TransactionResponse?
        ): PosEntryMode {
            if (contactlessTransactionResponse == TransactionResponse.CARD_READ_ERROR_MSR_ALLOWED) return PosEntryMode.ICC_FALLBACK_TO_MAGNETIC_STRIPE;
            if (contactlessTransactionResponse == TransactionResponse.UNSUPPORTED_CARD_MSR_ALLOWED) return PosEntryMode.ICC_FALLBACK_TO_MAGNETIC_STRIPE;

            if (chipTransactionResponse == TransactionResponse.CARD_READ_ERROR_MSR_ALLOWED) return PosEntryMode.ICC_FALLBACK_TO_MAGNETIC_STRIPE;
            if (chipTransactionResponse == TransactionResponse.UNSUPPORTED_CARD_MSR_ALLOWED) return PosEntryMode.ICC_FALLBACK_TO_MAGNETIC_STRIPE;

            return PosEntryMode.MAGNETIC_STRIPE_READ;
        }
    }

    /**
     * Asks the terminal's PIN pad for an online PIN covering the net, tip and cashback amounts in
     * the bundle's numeric currency. It returns Result.Success only when a PIN was entered with
     * both PinData and PinKsn present; every other outcome throws HipsException. It uses its own
     * deviceInterface parameter, not the class property.
     */
    fun startPinTransaction(
        maskedTrack2DataTLV: TLVObject,
        applicationLabel: String,
        deviceInterface: InterfaceType,
        paymentBundle: PaymentBundle,
        abortAttempted: AtomicBoolean = AtomicBoolean(false),
        mpiClient: MpiClient?
    ): Result<MpiClient.OnlinePinResult, OnlinePINError> {

        val onlinePinRequestResult = mpiClient?.onlinePin(
            deviceInterface,
            paymentBundle.netAmount,
            paymentBundle.tipAmount,
            paymentBundle.cashbackAmount,
            paymentBundle.currency.iso_numeric.toInt(),
            paymentBundle.hipsPaymentRequest.isTestMode,
            maskedTrack2DataTLV,
            applicationLabel
        )

        // The abort flag is checked before the result, so a cancellation during PIN entry wins
        // even over a successfully entered PIN.
        if (abortAttempted.get()) throw HipsException(CANCELLED_BY_USER, paymentBundle.terminalSettings.locale["hips_core_decline_error_cancelled_by_user"], InternalReasonCode.PAYMENT_START_TRANSACTION_TRY_PIN)
        // A terminal error shows a message for 2 s and then fails with TECHNICAL_ERROR, with the
        // error name appended to the message.
        if (onlinePinRequestResult != null && onlinePinRequestResult.isError) {
            val onlinePinError = onlinePinRequestResult.asError().error
            // Getting error trying to dispatch to pin pad
            if (onlinePinError == OnlinePINError.NO_PIN_KEY) {
                showTerminalMessage("Online PIN error:\nNo PIN key", deviceInterface, paymentBundle.terminalSettings, mpiClient!!)
            } else {
                showTerminalMessage("Online PIN error:\nNo PIN key", deviceInterface, paymentBundle.terminalSettings, mpiClient!!)
            }
            throw HipsException(TECHNICAL_ERROR, paymentBundle.terminalSettings.locale["hips_core_decline_error_technical_error"] + " $onlinePinError", InternalReasonCode.PAYMENT_START_TRANSACTION_TRY_PIN)
        }

        // With a null client the request result is null. Execution skips the error branch above
        // and fails here with " null" appended to the message.
        if (onlinePinRequestResult == null || !onlinePinRequestResult.isSuccess) {
            throw HipsException(TECHNICAL_ERROR, paymentBundle.terminalSettings.locale["hips_core_decline_error_technical_error"] + " " + onlinePinRequestResult?.asError()?.error, InternalReasonCode.PAYMENT_START_TRANSACTION_TRY_PIN)
        }

        val onlinePinResult = onlinePinRequestResult.asSuccess().value
        when (onlinePinResult.mType) {
            // Cancel or timeout on the PIN pad shows the localized cancel text on the terminal
            // before failing with CANCELLED_BY_USER.
            MpiClient.OnlinePinResultType.CancelOrTimeout -> {
                showTerminalMessage(paymentBundle.terminalSettings.locale["hips_core_decline_error_cancelled_by_user"], deviceInterface, paymentBundle.terminalSettings, mpiClient!!)
                throw HipsException(CANCELLED_BY_USER, paymentBundle.terminalSettings.locale["hips_core_decline_error_cancelled_by_user"], InternalReasonCode.PAYMENT_START_TRANSACTION_TRY_PIN)
            }

            MpiClient.OnlinePinResultType.PinEnteredOk -> {
                // Entry is accepted only when the terminal returned both the PIN block and its
                // KSN; either one missing becomes TECHNICAL_ERROR.
                if (onlinePinResult.PinData != null && onlinePinResult.PinKsn != null) {
                    return Result.Success(onlinePinResult)
                }
                throw HipsException(
                    TECHNICAL_ERROR,
                    paymentBundle.terminalSettings.locale["hips_core_decline_error_technical_error"] + " " + onlinePinResult.mType, InternalReasonCode.PAYMENT_START_TRANSACTION_TRY_PIN
                )
            }

            // A bypassed PIN is not accepted for a swipe; it shows a message on the terminal and
            // fails with TECHNICAL_ERROR.
            MpiClient.OnlinePinResultType.BypassedPinEntry -> {
                showTerminalMessage("Online PIN error: Payment PIN bypassed", deviceInterface, paymentBundle.terminalSettings, mpiClient!!)
                throw HipsException(
                    TECHNICAL_ERROR,
                    paymentBundle.terminalSettings.locale["hips_core_decline_error_technical_error"] + " " + onlinePinResult.mType, InternalReasonCode.PAYMENT_START_TRANSACTION_TRY_PIN
                )
            }

            else -> {
                throw HipsException(
                    TECHNICAL_ERROR,
                    paymentBundle.terminalSettings.locale["hips_core_decline_error_technical_error"] + " " + onlinePinResult.mType, InternalReasonCode.PAYMENT_START_TRANSACTION_TRY_PIN
                )
            }
        }
    }

    /**
     * Shows a wait image, then lets UserInputType.resolvePaymentType decide between PIN and
     * signature, with PIN as the preferred type. For PIN, the masked track 2 data is wrapped as a
     * TLV and sent to startPinTransaction with an application label, and the returned PIN block
     * and KSN are hex-encoded. For signature, the swipe summary is returned unchanged.
     */
    private fun verifySwipeCardholder(
        magSwipeSummary: MagSwipeSummary,
        deviceInterface: InterfaceType,
        paymentBundle: PaymentBundle,
        abortAttempted: AtomicBoolean,
        mpiClient: MpiClient
    ): EmvSwipeResult {

        mpiClient.displayImage(deviceInterface, "hips-wait.png")

        try {
            return when (val paymentType = UserInputType.resolvePaymentType(PaymentMagType.Pin, magSwipeSummary)) {
                UserInputType.Pin -> {
                    val tlvBuff =
                        TLVObject(Description.Masked_Track_2, magSwipeSummary.maskedTrack2Data.raw)
                    // The label is looked up in a list holding only the masked track 2 TLV; when
                    // no match is found the fixed label " CARD" is sent to the PIN pad.
                    val appLabel = if (null != CommandUtil.firstMatch(listOf(tlvBuff), Description.Application_Label)) {
                        CommandUtil.firstMatch(listOf(tlvBuff), Description.Application_Label).data
                    } else {
                        " CARD"
                    }
                    val onlinePinResult =
                        startPinTransaction(tlvBuff, appLabel, deviceInterface, paymentBundle, abortAttempted, mpiClient);
                    EmvSwipeResult.OnlinePinSuccess(
                        magSwipeSummary, OnlinePinSummary(
                            HexUtil.bytesToHexStrings(onlinePinResult.asSuccess().value.PinData),
                            HexUtil.bytesToHexStrings(onlinePinResult.asSuccess().value.PinKsn)
                        )
                    )
               }

                UserInputType.Signature -> {
                    EmvSwipeResult.SignatureSuccess(magSwipeSummary)
                }
            }
        } catch (e: EmvTransactionException) {
            throw HipsException(UNEXPECTED_ERROR, paymentBundle.terminalSettings.locale["hips_core_decline_error_unexpected_error"] + " " + e.response.mValue, InternalReasonCode.PAYMENT_START_TRANSACTION_TRY_PIN)
        }
    }

    /**
     * Centers the text, sends it to the display and blocks the calling thread for 2 s so the
     * message stays visible before the caller continues. It throws UNEXPECTED_ERROR if the display
     * command was not sent. An interrupt during the sleep ends the method quietly without checking
     * the send result.
     */
    private fun showTerminalMessage(
        errorMessage: String?,
        deviceInterface: InterfaceType,
        terminalSettings: TerminalSettings,
        mpiClient: MpiClient,
    ) {
        try {
            val centered: String = DisplayTextUtils.getCenteredText(
                errorMessage
            )
            val sendCommand = mpiClient.displayText(
                deviceInterface,
                centered,
                true,
                true,
                true
            )
            Thread.sleep(2000)
            if (!sendCommand) {
                throw HipsException(UNEXPECTED_ERROR, terminalSettings.locale["hips_core_decline_error_unexpected_error"], InternalReasonCode.PAYMENT_START_TRANSACTION_SHOW_TEXT)
            }
        } catch (_: InterruptedException) {
        }
    }

    /**
     * Makes a single poll of up to 30 s and returns the first queued card event. That event may
     * have been queued long before this call, for example during contactless. Null means a timeout
     * or an interrupt, and startTransaction reports both as TIMEOUT.
     */
    private fun waitForCardData(cardStatus: BlockingQueue<EmvCardData>): EmvCardData? {
        val start = System.currentTimeMillis()
        logger.log(logTag, "CardStatusChanged waitForCardDataEvent Queue: ${cardStatus.size}");
        return try {
            val emvCardData = cardStatus.poll(cardWaitTimeoutMillis, TimeUnit.MILLISECONDS)
            val elapsed = System.currentTimeMillis() - start
            logger.log(
                logTag,
                "CardStatusChanged waitForCardDataEvent polled for $elapsed ms Queue: ${cardStatus.size} CardData: $emvCardData"
            )
            if (emvCardData == null) {
                logger.log(
                    logTag,
                    "CardStatusChanged waitForCardDataEvent Card not inserted after $cardWaitTimeoutMillis ms! Cancelling transaction"
                )
                return null
            }
            emvCardData
        } catch (_: InterruptedException) {
            logger.log(
                logTag,
                "CardStatusChanged waitForCardDataEvent Interrupted whilst reading card data? Cancelling transaction"
            )
            null
        }
    }
}
