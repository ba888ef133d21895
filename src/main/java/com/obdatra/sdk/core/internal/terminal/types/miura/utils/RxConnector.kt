/*
 * Opens and closes a session with one Miura terminal device, reporting each stage through a
 * ConnectionResult callback and returning whether the step finished. Both connect and disconnect
 * register a handler on the manager's connection events and tie its removal to the Rx emitter's
 * cancellation. Each then starts the session change and polls once per second until the handler
 * fires or the timeout runs out. Every wait uses Thread.sleep, so the caller's thread is blocked
 * for up to the timeout plus any retry pauses.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.utils

import android.content.res.Resources
import com.obdatra.sdk.android.terminal.miura.api.executor.MiuraManager
import com.obdatra.sdk.android.terminal.miura.events.ConnectionInfo
import com.obdatra.sdk.android.terminal.miura.events.MpiEventHandler
import com.obdatra.sdk.core.R
import com.obdatra.sdk.core.internal.InternalReasonCode
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.bluetooth.Device
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.result.ConnectionResult
import com.obdatra.sdk.core.internal.terminal.types.miura.MiuraTerminalDeviceConnector
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * RxConnector connects to a terminal and disconnects from one also.
 *
 * @param T
 * @property device
 * @property miuraManager
 * @property resources
 * @property logger
 */
internal class RxConnector<T>(
    private val device: Device,
    val miuraManager: MiuraManager,
    private val resources: Resources,
    private val logger: Logger
) {

    private val logTag = "RxConnector"
    /**
     * This limit bounds openSession to at most three calls: failures report ConnectionRetry with
     * retries 1, 2 and 3, and the third is followed by ConnectionFailed.
     */
    private val retryLimit = 3

    /**
     * Connects to a miura terminal
     *
     * @param connectionTimeout
     * @param emitter
     * @param result
     */
    fun connect(
        connectionTimeout: Long,
        emitter: ObservableEmitter<T>,
        result: (ConnectionResult) -> Unit
    ): Boolean {
        // An existing connector that is already connected short-circuits the call: Connected is
        // reported and true is returned after a half-second pause, with no handler registered.
        if (miuraManager.connector != null && miuraManager.connector.isConnected) {
            result(
                ConnectionResult.Connected
            )
            Thread.sleep(500)
            return true // already connected
        }
        var connectionTone = 0L
        logger.log(logTag, "connectToTerminal .....")
        // Written by the event handler and read by the loops below; the atomic type keeps that
        // write visible across threads.
        val isStepComplete = AtomicBoolean(false)
        result(
            ConnectionResult.Connecting
        )

        //Register for connection information events
        val connectHandler = MpiEventHandler<ConnectionInfo> { connectionEventInfo ->
            onBluetoothConnected(
                this,
                result,
                connectionEventInfo
            )
            // Marking completion after the callback lets both the retry loop and the wait loop
            // stop on their next check.
            isStepComplete.set(true)
        }

        miuraManager.mpiEvents.Connected.register(connectHandler)
        // Disposing the subscription deregisters the handler; in RxJava, setting this cancels any
        // earlier cancellable on the same emitter.
        emitter.setCancellable {
            removeConnectHandler(this, connectHandler)
        }
        // The connector is replaced before openSession is tried, so isConnected and the
        // already-connected check read this new connector from then on.
        miuraManager.connector = MiuraTerminalDeviceConnector(device)
        var retryCount = 0
        // Only IOException is retried; any other exception from openSession propagates to the
        // caller. The loop also stops if the Connected event has already arrived.
        while (!isStepComplete.get() && retryCount <= retryLimit) {
            try {
                // A returning openSession only ends the retries; success is decided by the
                // Connected event awaited below.
                miuraManager.openSession()
                break
            } catch (exception: IOException) {
                retryCount += 1
                logger.log(logTag, "miuraManager.openSession() failed with ${exception.message}")
                result(
                    ConnectionResult.ConnectionRetry(
                        error = HipsException(
                            HipsDeclineErrorCode.TERMINAL_COMMUNICATION_ERROR,
                            resources.getString(R.string.hips_core_decline_error_terminal_connection_error),
                            InternalReasonCode.CONNECTOR_OPEN_SESSION
                        ), retries = retryCount
                    )
                )
                Thread.sleep(1000)
                // Trace: failures one and two only sleep and loop again, while the third reports
                // both ConnectionRetry (retries = 3) and ConnectionFailed, then returns false
                // without waiting for an event.
                if (retryCount == retryLimit) {
                    result(
                        ConnectionResult.ConnectionFailed(
                            error = HipsException(
                                HipsDeclineErrorCode.TERMINAL_COMMUNICATION_ERROR,
                                resources.getString(R.string.hips_core_decline_error_terminal_connection_error),
                                InternalReasonCode.CONNECTOR_OPEN_SESSION
                            )
                        )
                    )
                    return false
                }
            }
        }

        // connectionTone counts elapsed milliseconds in one-second steps. With a 2500 ms timeout,
        // the checks happen at 0, 1000 and 2000, so the wait ends after about 3000 ms. A timeout
        // of 0 skips the wait.
        while (!isStepComplete.get() && connectionTone < connectionTimeout) {
            logger.log(logTag, "Waiting for connection ...... $connectionTone < $connectionTimeout")
            Thread.sleep(1000)
            connectionTone += 1000
        }
        // A missed event is reported with the TIMEOUT code and an open-session-timeout reason,
        // unlike the communication error from failed attempts.
        if (!isStepComplete.get()) {
            logger.log(logTag, "miuraManager.openSession() Connection timeout")
            result(
                ConnectionResult.ConnectionFailed(
                    HipsException(
                        HipsDeclineErrorCode.TIMEOUT,
                        resources.getString(R.string.hips_core_decline_error_timeout),
                        InternalReasonCode.CONNECTOR_OPEN_SESSION_TIMEOUT
                    )
                )
            )
        }
        // The result is true only once the Connected handler has run.
        return isStepComplete.get()
    }

    /**
     * Disconnects a miura terminal
     *
     * @param disconnectionTimeout
     * @param emitter
     * @param result
     */
    fun disconnect(
        disconnectionTimeout: Long,
        emitter: ObservableEmitter<T>,
        result: (ConnectionResult) -> Unit
    ): Boolean {

        // Only a connector that is present and disconnected counts as already disconnected; with
        // no connector set, the close is still attempted.
        if (miuraManager.connector != null && !miuraManager.connector.isConnected) {
            result(
                ConnectionResult.Disconnected
            )
            return true // already disconnected
        }

        var disconnectionTone = 0L
        logger.log(logTag, "disconnect from terminal .....")
        // A plain Boolean captured by the handler lambda, written there and read by the wait loop
        // below.
        var isStepComplete = false
        result(
            ConnectionResult.Disconnecting
        )

        //Register for connection information events
        val disconnectHandler = MpiEventHandler<ConnectionInfo> { connectionEventInfo ->
            onBluetoothDisconnected(
                this,
                result,
                connectionEventInfo
            )
            isStepComplete = true
        }
        miuraManager.mpiEvents.Disconnected.register(disconnectHandler)
        emitter.setCancellable {
            removeDisconnectHandler(this, disconnectHandler)
        }
        try {
            // Completion is marked by the Disconnected event, not by closeSession returning; only
            // AssertionError is caught here.
            miuraManager.closeSession()
        } catch (e: AssertionError) {
            logger.log(logTag, "miuraManager.closeSession() failed with ${e.message}")
            // a failed closeSession() is treated as disconnected
            result(
                ConnectionResult.Disconnected
            )
            isStepComplete=true
        }
        // Uses the same one-second polling as connect, so a timeout of 0 means no wait at all.
        while (!isStepComplete && disconnectionTone < disconnectionTimeout) {
            logger.log(
                logTag,
                "Waiting for disconnection ......isStepComplete $isStepComplete -  $disconnectionTone < $disconnectionTimeout"
            )
            Thread.sleep(1000)
            disconnectionTone += 1000
        }
        // This timeout pairs the TIMEOUT code and a close-session-timeout reason with the
        // technical-error message string.
        if (!isStepComplete) {
            logger.log(logTag, "miuraManager.closeSession() Disconnection timeout")
            result(
                ConnectionResult.ConnectionFailed(
                    HipsException(
                        HipsDeclineErrorCode.TIMEOUT,
                        resources.getString(R.string.hips_core_decline_error_technical_error),
                        InternalReasonCode.CONNECTOR_CLOSE_SESSION_TIMEOUT
                    )
                )
            )
        }
        return isStepComplete
    }

    /**
     * Returns false when no connector has been set.
     */
    fun isConnected(): Boolean = miuraManager.connector?.isConnected ?: false

    /**
     * Because these helpers sit in the companion and receive the instance, they can still read its
     * private logger and logTag.
     */
    companion object {
        private fun removeConnectHandler(rxConnector: RxConnector<*>, connectHandler: MpiEventHandler<ConnectionInfo>) {
            rxConnector.logger.log(rxConnector.logTag, "setCancellable deregister connectHandler")
            rxConnector.miuraManager.mpiEvents.Connected.deregister(connectHandler)
        }

        private fun removeDisconnectHandler(rxConnector: RxConnector<*>, disconnectHandler: MpiEventHandler<ConnectionInfo>) {
            rxConnector.logger.log(rxConnector.logTag, "setCancellable deregister disconnectHandler")
            rxConnector.miuraManager.mpiEvents.Disconnected.deregister(disconnectHandler)
        }

        private fun onBluetoothConnected(
            rxConnector: RxConnector<*>,
            result: (ConnectionResult) -> Unit,
            connectionEventInfo: ConnectionInfo
        ) {
            rxConnector.logger.log(
                rxConnector.logTag,
                "ConnectionInfo BLUETOOTH_CONNECTED " + Thread.currentThread()
            )
            // The ConnectionInfo content is not inspected; any event on the Connected channel is
            // reported as Connected.
            result(
                ConnectionResult.Connected
            )
        }

        private fun onBluetoothDisconnected(
            rxConnector: RxConnector<*>,
            result: (ConnectionResult) -> Unit,
            connectionEventInfo: ConnectionInfo
        ) {
            rxConnector.logger.log(
                rxConnector.logTag,
                "ConnectionInfo BLUETOOTH_DISCONNECTED " + Thread.currentThread()
            )
            // As with connecting, any event on the Disconnected channel becomes Disconnected,
            // whatever its ConnectionInfo holds.
            result(
                ConnectionResult.Disconnected
            )
        }
    }
}
