/*
 * Defines what any terminal implementation must provide. It exposes read-only identity and
 * connection flags, plus Observable streams for currencies, battery, clock, software, P2PE status
 * and PED configuration. Each operation returns an RxJava Observable of its own result type, and
 * callers subscribe to get the outcome. These operations are activation, software update,
 * configuration, pre-check, payment, key injection, loyalty card read and disconnect. Payment and
 * loyalty reads each have a matching finish method that is told whether a payment is still in
 * progress.
 */
package com.obdatra.sdk.core.internal.model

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

/*
 This class is defined as an interface that can be implemented by different terminal types
 */
interface TerminalDevice {
    val name: String
    val address: String
    val isConnected: Boolean
    val isDefault: Boolean
    val currencies: Observable<List<Currency>>
    val batteryLevel: Observable<BatteryData>
    val systemClock: Observable<SystemClock>
    val softwareInfo: Observable<SoftwareInfo>
    val p2PEStatus: Observable<P2PEStatus>
    val pEDConfig: Observable<PEDConfig>

    fun startActivationFlow(activationBundle: ActivationBundle): Observable<ActivationResult>
    fun startSoftwareUpdateFlow(paramUpdateBundle: ParamUpdateBundle): Observable<CheckParamResult>

    /**
     * cashierToken is nullable, so configuration can be requested without one.
     * forceParamUpdateCheck asks for the parameter update check to happen regardless.
     */
    fun getTerminalConfig(forceParamUpdateCheck: Boolean, cashierToken: String?): Observable<ConfigResult>

    fun disconnect(): Observable<ConnectionResult>

    fun startPreCheck(preCheckBundle: PreCheckBundle): Observable<PreCheckResult>

    /**
     * A payment needs the request, the currency and the terminal settings passed together. The
     * result comes only through the returned Observable.
     */
    fun startPaymentFlow(
            hipsPaymentRequest: HipsTransactionRequest.Payment,
            currency: Currency,
            terminalSettings: TerminalSettings): Observable<PaymentResult>

    /**
     * The default of false is fixed here, because Kotlin does not let overriding implementations
     * redeclare default values.
     */
    fun startInjectKeyFlow(forcedInjection: Boolean = false): Observable<InjectKeyResult>

    fun finishPaymentSession(isPaymentInProgress: Boolean): Observable<PaymentResult>

    fun startLoyaltyCardRead(hipsLoyaltyCardReadRequest: HipsLoyaltyCardReadRequest.MagSwipe): Observable<LoyaltyCardReadResult>

    fun finishLoyaltyCardRead(isPaymentInProgress: Boolean): Observable<LoyaltyCardReadResult>
}
