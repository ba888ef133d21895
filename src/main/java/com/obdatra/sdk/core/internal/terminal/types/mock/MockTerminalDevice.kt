package com.obdatra.sdk.core.internal.terminal.types.mock

import com.obdatra.sdk.core.internal.model.ActivationBundle
import com.obdatra.sdk.core.internal.model.ConfigResult
import com.obdatra.sdk.core.internal.model.Currency
import com.obdatra.sdk.core.internal.model.ParamUpdateBundle
import com.obdatra.sdk.core.internal.model.PreCheckBundle
import com.obdatra.sdk.core.internal.model.TerminalDevice
import com.obdatra.sdk.core.internal.model.TerminalSettings
import com.obdatra.sdk.core.internal.result.ActivationResult
import com.obdatra.sdk.core.internal.result.BatteryData
import com.obdatra.sdk.core.internal.result.CheckParamResult
import com.obdatra.sdk.core.internal.result.ConnectionResult
import com.obdatra.sdk.core.internal.result.InjectKeyResult
import com.obdatra.sdk.core.internal.result.LoyaltyCardReadResult
import com.obdatra.sdk.core.internal.result.P2PEStatus
import com.obdatra.sdk.core.internal.result.PEDConfig
import com.obdatra.sdk.core.internal.result.PaymentResult
import com.obdatra.sdk.core.internal.result.PreCheckResult
import com.obdatra.sdk.core.internal.result.SoftwareInfo
import com.obdatra.sdk.core.internal.result.SystemClock
import com.obdatra.sdk.hips.common.model.HipsLoyaltyCardReadRequest
import com.obdatra.sdk.hips.common.model.HipsTransactionRequest

import io.reactivex.rxjava3.core.Observable

class MockTerminalDevice : TerminalDevice {
    /**
     * Arguments are never inspected, because the throw happens first, so any ActivationBundle,
     * including one with invalid contents, gives the same NotImplementedError.
     */
    override fun startActivationFlow(activationBundle: ActivationBundle): Observable<ActivationResult> {
        TODO("Not yet implemented")
    }

    override fun startLoyaltyCardRead(hipsLoyaltyCardReadRequest: HipsLoyaltyCardReadRequest.MagSwipe): Observable<LoyaltyCardReadResult> {
        TODO("Not yet implemented")
    }

    /**
     * currencies, softwareInfo, pEDConfig, p2PEStatus, batteryLevel and systemClock use custom
     * getters, so each read throws anew rather than computing once and caching a result.
     */
    override val currencies: Observable<List<Currency>> get() {
        TODO("Not yet implemented")
    }

    override fun startPaymentFlow(
        hipsPaymentRequest: HipsTransactionRequest.Payment,
        currency: Currency,
        terminalSettings: TerminalSettings
    ): Observable<PaymentResult> {
        TODO("Not yet implemented")
    }

    override fun finishLoyaltyCardRead(isPaymentInProgress: Boolean): Observable<LoyaltyCardReadResult> {
        TODO("Not yet implemented")
    }

    override fun finishPaymentSession(isPaymentInProgress: Boolean): Observable<PaymentResult> {
        TODO("Not yet implemented")
    }

    override val softwareInfo: Observable<SoftwareInfo> get() {
        TODO("Not yet implemented")
    }

    override val pEDConfig: Observable<PEDConfig> get() {
        TODO("Not yet implemented")
    }

    override val p2PEStatus: Observable<P2PEStatus> get() {
        TODO("Not yet implemented")
    }

    override val batteryLevel: Observable<BatteryData> get() {
        TODO("Not yet implemented")
    }

    override fun getTerminalConfig(
        forceParamUpdateCheck: Boolean,
        cashierToken: String?,
    ): Observable<ConfigResult> {
        TODO("Not yet implemented")
    }

    override fun startSoftwareUpdateFlow(paramUpdateBundle: ParamUpdateBundle): Observable<CheckParamResult> {
        TODO("Not yet implemented")
    }

    override val systemClock: Observable<SystemClock> get() {
        TODO("Not yet implemented")
    }

    override fun startInjectKeyFlow(forcedInjection: Boolean): Observable<InjectKeyResult> {
        TODO("Not yet implemented")
    }

    override fun startPreCheck(preCheckBundle: PreCheckBundle): Observable<PreCheckResult> {
        TODO("Not yet implemented")
    }

    /**
     * disconnect throws as well, so teardown code that calls it on every device must expect
     * NotImplementedError from this type.
     */
    override fun disconnect(): Observable<ConnectionResult> {
        TODO("Not yet implemented")
    }

    /**
     * address, name, isConnected and isDefault return plain values, not Observables, so even a
     * simple connection check or a log line that reads them throws.
     */
    override val address: String
        get() = TODO("Not yet implemented")
    override val name: String
        get() = TODO("Not yet implemented")

    override val isConnected: Boolean
        get() = TODO("Not yet implemented")

    override val isDefault: Boolean
        get() = TODO("Not yet implemented")
}
