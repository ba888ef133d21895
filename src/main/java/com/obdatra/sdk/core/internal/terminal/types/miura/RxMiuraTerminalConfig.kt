/*
 * Reads terminal info and settings from a Miura terminal in one connect, read and disconnect
 * cycle, exposed as a cold Observable that runs on the io scheduler. During connect, the
 * Connecting and Connected events map to Initializing and InProgress. Success then carries the
 * info and settings, and the disconnect events are forwarded as OnConnectionResult before
 * completion. onErrorReturn converts errors into Failure values, so subscribers receive failures
 * as items.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura

import android.content.res.Resources
import com.obdatra.sdk.android.terminal.miura.api.executor.MiuraManager
import com.obdatra.sdk.android.terminal.miura.enums.InterfaceType
import com.obdatra.sdk.core.R
import com.obdatra.sdk.core.internal.InternalReasonCode
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.ext.reportException
import com.obdatra.sdk.core.internal.model.ConfigResult
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.result.ConnectionResult
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.core.internal.terminal.types.miura.capabilities.TerminalInfoLoader
import com.obdatra.sdk.core.internal.terminal.types.miura.capabilities.TerminalSettingsLoader
import com.obdatra.sdk.core.internal.terminal.types.miura.utils.RxConnector
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import io.reactivex.rxjava3.core.Observable

internal class RxMiuraTerminalConfig(
    miuraTerminalDevice: MiuraTerminalDevice,
    private val terminalInfoLoader: TerminalInfoLoader,
    private val terminalSettingsLoader: TerminalSettingsLoader,
    private val miuraManager: MiuraManager,
    private val deviceInterface: InterfaceType,
    private val schedulerProvider: SchedulerProvider,
    private val resources: Resources,
    private val logger: Logger,
) {
    private val logTag = RxMiuraTerminalConfig::class.java.simpleName
    private val connector = RxConnector<ConfigResult>(
        miuraTerminalDevice.device,
        miuraManager,
        resources,
        logger,
    )

    fun startGetConfig(forceParamUpdateCheck: Boolean, cashierToken: String?): Observable<ConfigResult> {
        return Observable
            .create<ConfigResult> { emitter ->
                try {
                    logger.log(logTag, "startGetConfig initializing.. ")

                    // Only Connecting and Connected are mapped, and any other event during connect
                    // is dropped. The disconnect callback below forwards every event instead.
                    val isConnected = connector.connect(10_000L, emitter) { connectionResult ->
                        when (connectionResult) {
                            is ConnectionResult.Connecting -> emitter.onNext(ConfigResult.Initializing)
                            is ConnectionResult.Connected -> emitter.onNext(ConfigResult.InProgress)
                            else -> {
                                // Do nothing
                            }
                        }
                    }

                    if (!isConnected) {
                        // Surfaces as a Failure carrying this HipsException without being
                        // reported.
                        throw HipsException(
                            HipsDeclineErrorCode.TERMINAL_COMMUNICATION_ERROR,
                            resources.getString(R.string.hips_core_decline_error_terminal_connection_error),
                            InternalReasonCode.TERMINAL_SETTINGS_FAILED
                        )
                    }

                    // A null client counts as an error here. Being a plain Exception, it is
                    // reported and wrapped as UNEXPECTED_ERROR.
                    val mpiClient = miuraManager.getMpiClient() ?: throw Exception("Failed to initialize")

                    val terminalInfo = terminalInfoLoader.load(mpiClient, deviceInterface)

                    // Settings are loaded with no activation check on this path.
                    val terminalSettings = terminalSettingsLoader.load(
                        forceParamUpdateCheck,
                        terminalInfo,
                        cashierToken
                    )

                    // Success is emitted before the disconnect. If the disconnect then throws, the
                    // subscriber sees Success followed by a Failure value.
                    emitter.onNext(ConfigResult.Success(terminalInfo, terminalSettings))

                    connector.disconnect(5_000L, emitter) { connectionResult ->
                        emitter.onNext(ConfigResult.OnConnectionResult(connectionResult))
                    }

                    emitter.onComplete()
                } catch (e: Exception) {
                    logger.log(logTag, "startGetConfig interrupted.. ")

                    // Calling onError on a disposed emitter would send the error to RxJava's
                    // global error handler, so it is skipped.
                    if (!emitter.isDisposed) {
                        emitter.onError(e)
                    }
                }
            }
            .subscribeOn(schedulerProvider.io())
            .onErrorReturn { throwable ->
                when (throwable) {
                    is HipsException -> ConfigResult.Failure(throwable)

                    else -> {
                        reportException(throwable, InternalReasonCode.TERMINAL_SETTINGS_FAILED)
                        val hipsException = HipsException(
                            HipsDeclineErrorCode.UNEXPECTED_ERROR,
                            resources.getString(R.string.hips_core_decline_error_unexpected_error),
                            InternalReasonCode.TERMINAL_SETTINGS_FAILED,
                            throwable
                        )
                        ConfigResult.Failure(hipsException)
                    }
                }
            }
    }
}
