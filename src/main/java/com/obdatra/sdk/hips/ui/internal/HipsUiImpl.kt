/*
 * Implements the public HipsUi contract by forwarding every call to one HipsSdkUi, which is built
 * when the object is constructed. The constructor first creates the core SDK from the given
 * Params, then wraps the Params and that core into UiParams for the UI layer. The deprecated
 * overloads take a request code plus a Fragment or Activity and go to the sdkUi launch methods;
 * their results return through the host's onActivityResult and a registered CallbackManager. The
 * other overloads take an ActivityResultLauncher and go to the matching sdkUi start session
 * methods. No state is kept here beyond the sdkUi reference.
 */
package com.obdatra.sdk.hips.ui.internal

import android.app.Activity
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import com.obdatra.sdk.core.HipsCore
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.Params
import com.obdatra.sdk.hips.common.model.HipsLoyaltyCardReadRequest
import com.obdatra.sdk.hips.common.model.HipsResult
import com.obdatra.sdk.hips.common.model.HipsSettingsRequest
import com.obdatra.sdk.hips.common.model.HipsTransactionRequest
import com.obdatra.sdk.hips.ui.CallbackManager
import com.obdatra.sdk.hips.ui.HipsUi
import com.obdatra.sdk.hips.ui.HipsUiCallback
import com.obdatra.sdk.hips.ui.internal.model.HipsUiActivateTerminalLauncherInput
import com.obdatra.sdk.hips.ui.internal.model.HipsUiCaptureTransactionLauncherInput
import com.obdatra.sdk.hips.ui.internal.model.HipsUiLoyaltyCardReadLauncherInput
import com.obdatra.sdk.hips.ui.internal.model.HipsUiOfflineBatchUploadLauncherInput
import com.obdatra.sdk.hips.ui.internal.model.HipsUiPaymentTransactionLauncherInput
import com.obdatra.sdk.hips.ui.internal.model.HipsUiRefundTransactionLauncherInput
import com.obdatra.sdk.hips.ui.internal.model.HipsUiUpdateTerminalLauncherInput
import com.obdatra.sdk.hips.ui.internal.model.UiParams
import com.obdatra.sdk.hips.ui.internal.theme.ThemeOptions

/**
 * Built by HipsUiBuilder.build, and each construction calls HipsCore.create and HipsSdkUi.create
 * once.
 */
internal class HipsUiImpl(
        params: Params
) : HipsUi {

    /**
     * Assigned once in init and never replaced; each override below only reads it.
     */
    private val sdkUi: HipsSdkUi

    init {
        // The core must exist before UiParams can be built, because UiParams carries it into the
        // UI layer. Any exception from either create call leaves the constructor, and so leaves
        // HipsUiBuilder.build.
        val sdkCore = HipsCore.create(params)
        val uiParams = UiParams(params, sdkCore)
        sdkUi = HipsSdkUi.create(uiParams)
    }

    @Deprecated(message = "This method has been deprecated in favor of using the Activity Result API. See documentation for detailed usage")
    @Throws(HipsException::class)
    override fun startSession(hipsTransactionRequest: HipsTransactionRequest, requestCode: Int, fragment: Fragment) {
        // The whole request is passed on whatever its subtype, unlike the launcher methods, which
        // accept only the Payment, Refund or Capture subtype. The outcome is not returned here; it
        // comes back later through onActivityResult.
        sdkUi.launchPayment(hipsTransactionRequest, requestCode, fragment)
    }

    @Deprecated(message = "This method has been deprecated in favor of using the Activity Result API. See documentation for detailed usage")
    override fun startOfflineBatchUpload(requestCode: Int, fragment: Fragment) {
        // On this legacy path the outcome comes back through the host's onActivityResult under
        // this requestCode.
        sdkUi.launchOfflineBatchUpload(requestCode, fragment)
    }

    override fun startOfflineBatchUploadSession(offlineBatchUploadLauncher: ActivityResultLauncher<HipsUiOfflineBatchUploadLauncherInput>) {
        // On this launcher path the caller gets the outcome in the callback it registered for the
        // launcher with the Activity Result API, not through HipsUiCallback.
        sdkUi.startOfflineBatchUploadSession(offlineBatchUploadLauncher)
    }

    @Deprecated(message = "This method has been deprecated in favor of using the Activity Result API. See documentation for detailed usage")
    override fun activateTerminal(requestCode: Int, fragment: Fragment) {
        sdkUi.launchActivation(requestCode, fragment)
    }

    override fun startActivateTerminalSession(activateTerminalLauncher: ActivityResultLauncher<HipsUiActivateTerminalLauncherInput>) {
        sdkUi.startActivateTerminalSession(activateTerminalLauncher)
    }

    @Deprecated(message = "This method has been deprecated in favor of using the Activity Result API. See documentation for detailed usage")
    override fun updateTerminal(requestCode: Int, fragment: Fragment) {
        sdkUi.launchParamUpdate(requestCode, fragment)
    }

    override fun startUpdateTerminalSession(updateTerminalLauncher: ActivityResultLauncher<HipsUiUpdateTerminalLauncherInput>) {
        sdkUi.startUpdateTerminalSession(updateTerminalLauncher)
    }

    @Deprecated(message = "This method has been deprecated in favor of using the Activity Result API. See documentation for detailed usage")
    override fun registerCallback(callbackManager: CallbackManager, hipsUiCallback: HipsUiCallback<HipsResult>) {
        // Links the callback to the given manager; the requestCode-based launches depend on this
        // link to deliver their results.
        sdkUi.registerCallback(callbackManager, hipsUiCallback)
    }

    @Deprecated(message = "This method has been deprecated in favor of using the Activity Result API. See documentation for detailed usage")
    @Throws(HipsException::class)
    override fun unregisterCallback(callbackManager: CallbackManager) {
        // Unlike registerCallback, this is declared to throw HipsException, so callers must handle
        // that failure.
        sdkUi.unregisterCallback(callbackManager)
    }

    @Deprecated(message = "This method has been deprecated in favor of using the Activity Result API. See documentation for detailed usage")
    @Throws(HipsException::class)
    override fun startSession(hipsTransactionRequest: HipsTransactionRequest, requestCode: Int, activity: Activity) {
        // Works like the Fragment overload above and reaches the same launchPayment; only the host
        // that starts the screen differs.
        sdkUi.launchPayment(hipsTransactionRequest, requestCode, activity)
    }

    override fun startPaymentSession(paymentTransactionLauncher: ActivityResultLauncher<HipsUiPaymentTransactionLauncherInput>, transactionRequest: HipsTransactionRequest.Payment) {
        // Takes only the Payment subtype, so refunds and captures must go through their own
        // launcher methods below.
        sdkUi.startPaymentSession(paymentTransactionLauncher, transactionRequest)
    }

    override fun startRefundSession(refundTransactionLauncher: ActivityResultLauncher<HipsUiRefundTransactionLauncherInput>, transactionRequest: HipsTransactionRequest.Refund) {
        sdkUi.startRefundSession(refundTransactionLauncher, transactionRequest)
    }

    override fun startCaptureSession(captureTransactionLauncher: ActivityResultLauncher<HipsUiCaptureTransactionLauncherInput>, transactionRequest: HipsTransactionRequest.Capture) {
        sdkUi.startCaptureSession(captureTransactionLauncher, transactionRequest)
    }

    @Deprecated(message = "This method has been deprecated in favor of using the Activity Result API. See documentation for detailed usage")
    override fun startOfflineBatchUpload(requestCode: Int, activity: Activity) {
        sdkUi.launchOfflineBatchUpload(requestCode, activity)
    }

    @Deprecated(message = "This method has been deprecated in favor of using the Activity Result API. See documentation for detailed usage")
    override fun activateTerminal(requestCode: Int, activity: Activity) {
        sdkUi.launchActivation(requestCode, activity)
    }

    @Deprecated(message = "This method has been deprecated in favor of using the Activity Result API. See documentation for detailed usage")
    override fun updateTerminal(requestCode: Int, activity: Activity) {
        sdkUi.launchParamUpdate(requestCode, activity)
    }

    override fun openSettings(hipsSettingsRequest: HipsSettingsRequest, activity: Activity) {
        // The two request-taking settings overloads are the only callers of launchSettings; the
        // overloads without a request route through them.
        sdkUi.launchSettings(hipsSettingsRequest, activity)
    }

    override fun openSettings(hipsSettingsRequest: HipsSettingsRequest, fragment: Fragment) {
        sdkUi.launchSettings(hipsSettingsRequest, fragment)
    }

    override fun openSettings(activity: Activity) {
        // Builds a request from null, so any change to the request-taking overload also applies
        // here.
        openSettings(HipsSettingsRequest(null), activity)
    }

    override fun openSettings(fragment: Fragment) {
        openSettings(HipsSettingsRequest(null), fragment)
    }

    @Deprecated(message = "This method has been deprecated in favor of using the Activity Result API. See documentation for detailed usage")
    override fun startLoyaltyCardReadRequest(
        hipsLoyaltyCardReadRequest: HipsLoyaltyCardReadRequest.MagSwipe,
        requestCode: Int,
        fragment: Fragment
    ) {
        // Both loyalty overloads accept only the MagSwipe request subtype.
        sdkUi.launchLoyaltyCardReadRequest(hipsLoyaltyCardReadRequest,requestCode,fragment)
    }

    @Deprecated(message = "This method has been deprecated in favor of using the Activity Result API. See documentation for detailed usage")
    override fun startLoyaltyCardReadRequest(
        hipsLoyaltyCardReadRequest: HipsLoyaltyCardReadRequest.MagSwipe,
        requestCode: Int,
        activity: Activity
    ) {
        sdkUi.launchLoyaltyCardReadRequest(hipsLoyaltyCardReadRequest,requestCode,activity)
    }

    override fun startLoyaltySession(loyaltyLauncher: ActivityResultLauncher<HipsUiLoyaltyCardReadLauncherInput>, loyaltyRequest: HipsLoyaltyCardReadRequest.MagSwipe) {
        // The launcher counterpart of the two overloads above, also limited to the MagSwipe
        // subtype.
        sdkUi.startLoyaltySession(loyaltyLauncher, loyaltyRequest)
    }

    /**
     * Read from sdkUi on every access with no caching here, so it always returns whatever sdkUi
     * exposes at that moment.
     */
    override val themeOptions: ThemeOptions
        get() = sdkUi.themeOptions
}
