/*
 * Activates a card terminal over its MPI interface as one RxJava stream of ActivationResult
 * progress items. startActivation connects through RxConnector, shows a wait message, initialises
 * P2PE, reads two certificate files from the terminal and posts them with the cashier token to the
 * activation endpoint. It then shows the returned code and polls the activation status until
 * success or a fifteen-minute deadline. A one-second interval timer, kept in the shared
 * disposables, reports the remaining time alongside the polling. Errors are mapped to
 * HipsException and then turned into an ActivationResult.Failure item, after disconnecting the
 * terminal if it had been connected.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.activation

import android.content.res.Resources

import com.obdatra.sdk.android.terminal.miura.MpiClient
import com.obdatra.sdk.android.terminal.miura.api.executor.MiuraManager
import com.obdatra.sdk.android.terminal.miura.api.utils.DisplayTextUtils
import com.obdatra.sdk.android.terminal.miura.enums.InterfaceType
import com.obdatra.sdk.core.R
import com.obdatra.sdk.core.internal.InternalReasonCode
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.bluetooth.Device
import com.obdatra.sdk.core.internal.ext.addTo
import com.obdatra.sdk.core.internal.ext.reportException
import com.obdatra.sdk.core.internal.model.ActivationBundle
import com.obdatra.sdk.core.internal.model.HipsActivateTerminalRequestBody
import com.obdatra.sdk.core.internal.model.HipsActivationResponse
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.repo.HipsDataSource
import com.obdatra.sdk.core.internal.result.ActivationResult
import com.obdatra.sdk.core.internal.result.ConnectionResult
import com.obdatra.sdk.core.internal.result.HipsApiResponse
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.core.internal.terminal.device.Store
import com.obdatra.sdk.core.internal.terminal.device.TerminalTokenStore
import com.obdatra.sdk.core.internal.terminal.types.miura.utils.MiuraFilesUtil
import com.obdatra.sdk.core.internal.terminal.types.miura.utils.RxConnector
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.disposables.CompositeDisposable

import java.util.concurrent.TimeUnit

import kotlin.text.Charsets

import okhttp3.Credentials

/**
 * One instance owns a single connector and a single timer container, so overlapping
 * startActivation calls on the same instance share the timer, and any stopTimer clears every
 * running timer.
 */
internal class RxMiuraActivation(
    device: Device,
    private val miuraManager: MiuraManager,
    private val hipsDataSource: HipsDataSource,
    private val schedulerProvider: SchedulerProvider,
    private val appResources: Resources,
    private val logger: Logger,
    private val terminalTokenStore: Store<TerminalTokenStore.Load>,
    private val deviceAddressPath: String,
) {
    /**
     * Typed to ActivationResult so the connector can report through the same emitter that
     * startActivation hands it.
     */
    private val connector: RxConnector<ActivationResult> =
        RxConnector(device, miuraManager, appResources, logger)
    /**
     * Every terminal call in this class goes through the MPI interface.
     */
    private val deviceInterface = InterfaceType.MPI
    /**
     * Holds only the countdown timer subscription created in startTimer; it is cleared, not
     * disposed, so later timers can still be added.
     */
    private val disposables = CompositeDisposable()
    private val logTag = "RxMiuraActivation"

    /**
     * Returns a cold stream: nothing runs until subscription, and then all blocking work runs on
     * the io scheduler. Because of onErrorReturn, subscribers never receive onError; a failure
     * arrives as one Failure item followed by completion.
     */
    fun startActivation(
        activationBundle: ActivationBundle
    ): Observable<ActivationResult> {
        return Observable
            .create<ActivationResult> { source ->
                val emitter = source.serialize()
                // Set only after a successful connect, so the catch block disconnects only a
                // terminal that was actually connected.
                var connected = false
                try {
                    logger.log(logTag, "startActivation initializing.. ")
                    // Blocks for up to 10 000 ms and maps the connector's Connecting and Connected
                    // states to Initializing and InProgress items; other states emit nothing here.
                    val result = connector
                        .connect(
                            connectionTimeout = 10_000,
                            emitter,
                            result = { connectionResult ->
                                when (connectionResult) {
                                    is ConnectionResult.Connecting ->
                                        emitter.onNext(ActivationResult.Initializing)

                                    is ConnectionResult.Connected ->
                                        emitter.onNext(ActivationResult.InProgress)

                                    else -> Unit
                                }
                            }
                        )
                    // A false result covers any failed connect and is reported as a terminal
                    // communication error.
                    if (!result) {
                        throw HipsException(
                            hipsDeclineErrorCode = HipsDeclineErrorCode.TERMINAL_COMMUNICATION_ERROR,
                            errorMessage = appResources.getString(R.string.hips_core_decline_error_terminal_connection_error),
                            InternalReasonCode.TERMINAL_ACTIVATION_CONNECTION_FAILURE
                        )
                    }
                    connected = true
                    // A connected manager with no MPI client counts as unexpected, not as a
                    // connection failure.
                    val mpiClient =
                        miuraManager.getMpiClient() ?: throw HipsException(
                            hipsDeclineErrorCode = HipsDeclineErrorCode.UNEXPECTED_ERROR,
                            errorMessage = appResources.getString(R.string.hips_core_decline_error_unexpected_error),
                            InternalReasonCode.TERMINAL_ACTIVATION_MPI_INIT
                        )
                    showText(
                        message = appResources.getString(R.string.hips_core_please_wait),
                        mpiClient = mpiClient,
                    )
                    // P2PE must be initialised before the certificate files are read and the
                    // request is built.
                    initP2pe(mpiClient = mpiClient)
                    val request = buildActivationRequestBody(
                        bundle = activationBundle,
                        client = mpiClient,
                        emitter = emitter,
                    )
                    val activationResponse = sendActivationRequest(request, emitter)
                    val token = activationResponse.activation_token
                    val code = activationResponse.activation_code
                    // The deadline starts once the server has answered, not at subscription; for
                    // example, an answer at time T gives a deadline of T + 900 000 ms.
                    val expiresMillis = System.currentTimeMillis() + FIFTEEN_MINUTES_IN_MILLIS

                    // The timer is started before polling because polling blocks this thread until
                    // success or expiry.
                    startTimer(expiresMillis, emitter)
                    pollActivationStatus(
                        activationToken = token,
                        activationCode = code,
                        expiresAt = expiresMillis,
                        client = mpiClient,
                        emitter = emitter,
                    )
                    // Reached only when polling returns. Failure paths disconnect in the catch below.
                    connector
                        .disconnect(disconnectionTimeout = 5_000, emitter) { result ->
                            emitter.onNext(ActivationResult.OnConnectionResult(result))
                        }
                    emitter.onComplete()
                } catch (e: Exception) {
                    // Any exception from connect onward ends up here, including HipsException
                    // thrown by the helper methods.
                    logger.log(logTag, "startActivation interrupted.. ")
                    if (connected) {
                        // A failing disconnect is swallowed so that the original exception, not
                        // the disconnect error, is what gets reported.
                        runCatching {
                            connector
                                .disconnect(disconnectionTimeout = 5_000, emitter) { result ->
                                    emitter.onNext(ActivationResult.OnConnectionResult(result))
                                }
                        }
                    }
                    // Calling onError on a disposed emitter would send the error to the RxJava
                    // global handler instead, so it is skipped once the subscriber has gone.
                    if (!emitter.isDisposed)
                        emitter.onError(e)
                }
            }
            .subscribeOn(schedulerProvider.io())
            .onErrorReturn(::toActivationFailure)
    }

    /**
     * Runs for every error that reaches onErrorReturn, so it also stops the countdown timer. Only
     * errors that are not HipsException are reported, and they are replaced by a generic
     * unexpected-error HipsException.
     */
    private fun toActivationFailure(e: Throwable): ActivationResult.Failure {
        stopTimer()
        return if (e is HipsException) {
            ActivationResult.Failure(e)
        } else {
            reportException(e, InternalReasonCode.TERMINAL_ACTIVATION_FAILED)
            val exception = HipsException(
                hipsDeclineErrorCode = HipsDeclineErrorCode.UNEXPECTED_ERROR,
                errorMessage = appResources.getString(R.string.hips_core_decline_error_unexpected_error),
                InternalReasonCode.TERMINAL_ACTIVATION_FAILED
            )
            ActivationResult.Failure(exception)
        }
    }

    private fun buildActivationRequestBody(
        bundle: ActivationBundle,
        client: MpiClient,
        emitter: ObservableEmitter<ActivationResult>,
    ): HipsActivateTerminalRequestBody {
        // Each file's FileResult item is emitted before its null check, so a subscriber may see an
        // item with null contents just before the failure.
        val (terminalCert, terminalCertName) = MiuraFilesUtil.getTerminalFileResult(
            deviceFileName = "terminal.crt",
            mpiClient = client,
            interfaceType = deviceInterface,
        )
        emitter.onNext(ActivationResult.FileResult(terminalCert, terminalCertName, index = 1, total = 2))
        // Each file read is followed by a one-second pause on the subscribing thread, so building
        // the body takes at least two seconds.
        Thread.sleep(1000)
        if (terminalCert == null) {
            throw HipsException(
                hipsDeclineErrorCode = HipsDeclineErrorCode.UNEXPECTED_ERROR,
                errorMessage = appResources.getString(R.string.hips_core_decline_error_unexpected_error),
                InternalReasonCode.TERMINAL_ACTIVATION_CERTIFICATION_BYTES_FAILURE
            )
        }
        val (prodSign, prodSignName) = MiuraFilesUtil.getTerminalFileResult(
            deviceFileName = "prod-sign.crt",
            mpiClient = client,
            interfaceType = deviceInterface,
        )
        emitter.onNext(ActivationResult.FileResult(prodSign, prodSignName, index = 2, total = 2))
        Thread.sleep(1000)
        if (prodSign == null) {
            throw HipsException(
                hipsDeclineErrorCode = HipsDeclineErrorCode.UNEXPECTED_ERROR,
                errorMessage = appResources.getString(R.string.hips_core_decline_error_unexpected_error),
                InternalReasonCode.TERMINAL_ACTIVATION_SIGNATURE_BYTES_FAILURE
            )
        }
        // Both certificates are sent as UTF-8 text; the terminal certificate goes in
        // pem_certificate and the prod-sign file goes in pem_sign_certificate.
        return HipsActivateTerminalRequestBody(
            pem_sign_certificate = prodSign.toString(charset = Charsets.UTF_8),
            pem_certificate = terminalCert.toString(charset = Charsets.UTF_8),
            cashier_token = bundle.hipsSettingsRequest.cashierToken
        )
    }

    /**
     * Blocking call on the subscribing thread. A non-2xx response becomes API_ERROR carrying the
     * raw error body text, which may be null. A 2xx response with no body becomes
     * UNEXPECTED_ERROR. Any other exception, such as a network failure, becomes
     * API_CONNECTION_ERROR with its message appended.
     */
    private fun sendActivationRequest(
        body: HipsActivateTerminalRequestBody,
        emitter: ObservableEmitter<ActivationResult>,
    ): HipsActivationResponse {
        emitter.onNext(ActivationResult.SendingActivationRequest)
        try {
            val response = hipsDataSource.activateTerminal(body, deviceAddressPath)
            if (response.isSuccessful) {
                return response.body() ?: throw HipsException(
                    hipsDeclineErrorCode = HipsDeclineErrorCode.UNEXPECTED_ERROR,
                    errorMessage = "Response from was null but response body type was declared as non-null",
                    InternalReasonCode.TERMINAL_ACTIVATION_POST_FAILURE
                )
            } else {
                val errorText = response.errorBody()?.string()
                throw HipsException(
                    hipsDeclineErrorCode = HipsDeclineErrorCode.API_ERROR,
                    errorMessage = errorText,
                    InternalReasonCode.TERMINAL_ACTIVATION_POST_FAILURE
                )
            }
        } catch (e: Exception) {
            // HipsExceptions raised inside the try are passed through unchanged so their codes are
            // kept.
            throw if (e is HipsException)
                e
            else
                HipsException(
                    hipsDeclineErrorCode = HipsDeclineErrorCode.API_CONNECTION_ERROR,
                    errorMessage = "${appResources.getString(R.string.hips_core_decline_error_api_connection_error)} ${e.message}",
                    InternalReasonCode.TERMINAL_ACTIVATION_API_CONNECTION_FAILURE
                )
        }
    }

    /**
     * A failed init is reported as RKI_ERROR, and the terminal's error value is put into the
     * message, or 0 when the error carries none.
     */
    private fun initP2pe(mpiClient: MpiClient) {
        val res = mpiClient.p2peInit(deviceInterface)
        if (res.isError) {
            throw HipsException(
                hipsDeclineErrorCode = HipsDeclineErrorCode.RKI_ERROR,
                errorMessage = appResources.getString(
                    R.string.hips_core_activation_p2pe_init_error,
                    res.asError()?.error?.value ?: 0
                ),
                InternalReasonCode.TERMINAL_ACTIVATION_INIT_P2PE
            )
        }
    }

    /**
     * Used for the wait message, the activation code and the success message. A display failure
     * aborts activation with TECHNICAL_ERROR, including while polling.
     */
    private fun showText(message: String, mpiClient: MpiClient) {
        val centred = DisplayTextUtils.getCenteredText(message)
        val displayText =
            mpiClient.displayText(deviceInterface, centred, true, false, false)
        if (!displayText) {
            throw HipsException(
                hipsDeclineErrorCode = HipsDeclineErrorCode.TECHNICAL_ERROR,
                errorMessage = appResources.getString(R.string.hips_core_decline_error_technical_error),
                InternalReasonCode.TERMINAL_ACTIVATION_DISPLAY_TEXT
            )
        }
    }

    // Polls the activation status until the terminal is activated or the code expires.
    private fun pollActivationStatus(
        activationToken: String,
        activationCode: String,
        expiresAt: Long,
        client: MpiClient,
        emitter: ObservableEmitter<ActivationResult>,
    ) {
        // The first status check runs at once. From then on, only after a Failure response, each
        // pass emits CodeReceived, shows the code on the terminal and waits 10 s before checking
        // again. If the first check already succeeds, no CodeReceived item is emitted. When the
        // deadline passes without success, the method returns normally, so startActivation
        // disconnects and completes without a Complete item.
        try {
            logger.log(logTag, "HeartBeat Start")
            var isExpired = System.currentTimeMillis() > expiresAt
            // The activation token from the activation response is the username of the Basic
            // credentials used for every status check.
            val authValue = Credentials.basic(activationToken, ": ")

            var success = false
            var retryCount = 0

            // Expiry is checked only between passes, so a pass that has started, including its 10
            // s wait and status call, runs to the end even past the deadline.
            while (!isExpired && !success) {
                if (retryCount > 0) {
                    emitter.onNext(
                        ActivationResult
                            .CodeReceived(
                                activationToken = activationToken,
                                activationCode = activationCode,
                                timeoutInSeconds = FIFTEEN_MINUTES_IN_MILLIS / 1000
                            )
                    )
                    showText(
                        message = "${INSTRUCTIONS}\n\nACTIVATION CODE\n${activationCode}",
                        mpiClient = client
                    )
                    Thread.sleep(10_000)
                }
                logger.log(logTag, "HeartBeat Retry... $retryCount isExpired $isExpired")
                val result = hipsDataSource.checkActivationStatus(authValue, deviceAddressPath)
                when (result) {
                    is HipsApiResponse.Failure -> {
                        logger.log(logTag, "HeartBeat PONG... failure $result")
                        ++retryCount
                        success = false
                    }
                    is HipsApiResponse.Success -> {
                        logger.log(logTag, "HeartBeat PONG... success $result")
                        showText(
                            message = ACTIVATION_SUCCESSFUL,
                            mpiClient = client
                        )
                        // The token is saved for this device path before Complete is emitted, so a
                        // subscriber reacting to Complete can already load it.
                        terminalTokenStore.save(activationToken, deviceAddressPath)
                        stopTimer()
                        emitter.onNext(ActivationResult.Complete(activationToken))
                        success = true
                    }
                }
                isExpired = System.currentTimeMillis() > expiresAt
            }
            logger.log(logTag, "HeartBeat stopped isExpired: $isExpired apiActivationCheckComplete: $success")
        } catch (e: HipsException) {
            throw e
        } catch (e: Exception) {
            throw HipsException(
                hipsDeclineErrorCode = HipsDeclineErrorCode.API_CONNECTION_ERROR,
                errorMessage = appResources.getString(R.string.hips_core_decline_error_api_connection_error),
                InternalReasonCode.TERMINAL_ACTIVATION_HEARTBEAT_API_CONNECTION_FAILURE
            )
        }
    }

    /**
     * Runs on its own io thread and is independent of the polling loop. Disposing the activation
     * subscription triggers the cancellable, which stops this timer. The interval starts at once,
     * so the first TimerUpdated item arrives right away.
     */
    private fun startTimer(
        expiresAt: Long,
        emitter: ObservableEmitter<ActivationResult>
    ) {
        logger.log(logTag, "Start timer.....")
        emitter.setCancellable { stopTimer() }
        Observable.interval(0L, 1, TimeUnit.SECONDS)
            .subscribeOn(schedulerProvider.io())
            .subscribe({ tick ->
                onTimerTick(expiresAt, emitter, tick)
            }, {
                // Timer errors are dropped so they never reach the activation stream.
                ignoreError(it)
            })
            .addTo(disposables)
    }

    private fun onTimerTick(
        expiresAt: Long,
        emitter: ObservableEmitter<ActivationResult>,
        tick: Long
    ) {
        // Remaining time can go negative; for example, a tick 2 ms past the deadline sends
        // TimerUpdated(-2) and then TimerExpired.
        val remaining = expiresAt - System.currentTimeMillis()
        emitter.onNext(ActivationResult.TimerUpdated(remaining))
        if (remaining <= 0) {
            emitter.onNext(ActivationResult.TimerExpired)
            // Stopping here means TimerExpired is normally sent once, but a tick already on its
            // way could still arrive.
            stopTimer()
        }
    }

    /**
     * Also called from the success path and from toActivationFailure, so the countdown ends
     * whichever way activation finishes.
     */
    private fun stopTimer() {
        disposables.clear()
        logger.log(logTag, "Stop timer.....")
    }

    private fun ignoreError(e: Throwable) {}

    companion object {
        /**
         * Fifteen minutes: 15 × 60 × 1000 = 900 000 ms. It sets both the deadline and the timeout
         * shown in CodeReceived.
         */
        private const val FIFTEEN_MINUTES_IN_MILLIS = 900_000L
        private const val INSTRUCTIONS = "Activate terminal at\nactivate.terminal.example"
        /**
         * The leading newlines and spaces position the text on the terminal screen.
         */
        private const val ACTIVATION_SUCCESSFUL = "\n\n       Activation\n        successful"
    }
}
