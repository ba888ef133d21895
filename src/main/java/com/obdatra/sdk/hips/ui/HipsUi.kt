package com.obdatra.sdk.hips.ui

import android.app.Activity
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.hips.common.model.HipsLoyaltyCardReadRequest
import com.obdatra.sdk.hips.common.model.HipsResult
import com.obdatra.sdk.hips.common.model.HipsSettingsRequest
import com.obdatra.sdk.hips.common.model.HipsTransactionRequest
import com.obdatra.sdk.hips.ui.internal.model.HipsUiActivateTerminalLauncherInput
import com.obdatra.sdk.hips.ui.internal.model.HipsUiCaptureTransactionLauncherInput
import com.obdatra.sdk.hips.ui.internal.model.HipsUiLoyaltyCardReadLauncherInput
import com.obdatra.sdk.hips.ui.internal.model.HipsUiOfflineBatchUploadLauncherInput
import com.obdatra.sdk.hips.ui.internal.model.HipsUiPaymentTransactionLauncherInput
import com.obdatra.sdk.hips.ui.internal.model.HipsUiRefundTransactionLauncherInput
import com.obdatra.sdk.hips.ui.internal.model.HipsUiUpdateTerminalLauncherInput
import com.obdatra.sdk.hips.ui.internal.theme.ThemeOptions

/**
 * The HipsUi interface should be used by the calling application to execute the payment
 */
interface HipsUi {

    /**
     * Starts a Hips transaction
     *
     * @param hipsTransactionRequest the request parameters for the Hips transaction
     * @param requestCode the activity requestCode used in [androidx.appcompat.app.AppCompatActivity.onActivityResult] method
     * @param fragment the fragment that originates the request, [androidx.appcompat.app.AppCompatActivity.onActivityResult] need to be called in the activity
     */
    @Deprecated(message = "This method has been deprecated in favor of using the Activity Result API. See documentation for detailed usage", replaceWith = ReplaceWith("HipsUi.startPaymentSession"))
    @Throws(HipsException::class)
    fun startSession(hipsTransactionRequest: HipsTransactionRequest, requestCode: Int, fragment: Fragment)

    /**
     * Starts a Hips transaction
     *
     * @param hipsTransactionRequest the request parameters for the Hips transaction
     * @param requestCode the activity requestCode used in [androidx.appcompat.app.AppCompatActivity.onActivityResult] method
     * @param activity the activity that originates the request, [androidx.appcompat.app.AppCompatActivity.onActivityResult] need to be called in the activity
     */
    @Deprecated(message = "This method has been deprecated in favor of using the Activity Result API. See documentation for detailed usage", replaceWith = ReplaceWith("HipsUi.startPaymentSession"))
    @Throws(HipsException::class)
    fun startSession(hipsTransactionRequest: HipsTransactionRequest, requestCode: Int, activity: Activity)

    /**
     * Starts a Hips transaction
     *
     * @param paymentTransactionLauncher the payment transaction launcher used to start the activity for result
     * @param transactionRequest the request parameters for the Hips transaction
     */
    fun startPaymentSession(paymentTransactionLauncher: ActivityResultLauncher<HipsUiPaymentTransactionLauncherInput>, transactionRequest: HipsTransactionRequest.Payment)

    /**
     * Starts a Hips refund
     *
     * @param refundTransactionLauncher the refund transaction launcher used to start the activity for result
     * @param transactionRequest the request parameters for the Hips refund
     */
    fun startRefundSession(refundTransactionLauncher: ActivityResultLauncher<HipsUiRefundTransactionLauncherInput>, transactionRequest: HipsTransactionRequest.Refund)

    /**
    * Starts a Hips transaction
    *
    * @param captureTransactionLauncher the capture transaction launcher used to start the activity for result
    * @param transactionRequest the request parameters for the Hips transaction
    */
    fun startCaptureSession(captureTransactionLauncher: ActivityResultLauncher<HipsUiCaptureTransactionLauncherInput>, transactionRequest: HipsTransactionRequest.Capture)

    /**
     * Starts a Hips offline batch upload
     *
     * Starts upload of the Database Batch between Device and Payment Backend.
     *
     * @param requestCode the activity requestCode used in [androidx.appcompat.app.AppCompatActivity.onActivityResult] method
     * @param fragment the fragment that originates the request, [androidx.appcompat.app.AppCompatActivity.onActivityResult] need to be called in the activity
     */
    @Deprecated(message = "This method has been deprecated in favor of using the Activity Result API. See documentation for detailed usage", replaceWith = ReplaceWith("HipsUi.startOfflineBatchUploadSession"))
    fun startOfflineBatchUpload(requestCode: Int, fragment: Fragment)

    /**
     * Starts a Hips offline batch upload
     *
     * Starts upload of the Database Batch between Device and Payment Backend.
     *
     * @param requestCode the activity requestCode used in [androidx.appcompat.app.AppCompatActivity.onActivityResult] method
     * @param activity the activity that originates the request, [androidx.appcompat.app.AppCompatActivity.onActivityResult] need to be called in the activity
     */
    @Deprecated(message = "This method has been deprecated in favor of using the Activity Result API. See documentation for detailed usage", replaceWith = ReplaceWith("HipsUi.startOfflineBatchUploadSession"))
    fun startOfflineBatchUpload(requestCode: Int, activity: Activity)

    /**
     * Starts a Hips offline batch upload
     *
     * Starts upload of the Database Batch between Device and Payment Backend.
     *
     * @param offlineBatchUploadLauncher the offline batch upload launcher used to start the activity for result
     */
    fun startOfflineBatchUploadSession(offlineBatchUploadLauncher: ActivityResultLauncher<HipsUiOfflineBatchUploadLauncherInput>)

    /**
     * Starts a Hips activation process for this device
     *
     * Activate this device with the Payment Back-End so it can process transactions.
     *
     * @param requestCode the activity requestCode used in [androidx.appcompat.app.AppCompatActivity.onActivityResult] method
     * @param fragment the fragment that originates the request, [androidx.appcompat.app.AppCompatActivity.onActivityResult] need to be called in the activity
     */
    @Deprecated(message = "This method has been deprecated in favor of using the Activity Result API. See documentation for detailed usage", replaceWith = ReplaceWith("HipsUi.startActivateTerminalSession"))
    fun activateTerminal(requestCode: Int, fragment: Fragment)

    /**
     * Starts a Hips activation process for this device
     *
     * Activate this device with the Payment Back-End so it can process transactions.
     *
     * @param requestCode the activity requestCode used in [androidx.appcompat.app.AppCompatActivity.onActivityResult] method
     * @param activity the activity that originates the request, [androidx.appcompat.app.AppCompatActivity.onActivityResult] need to be called in the activity
     */
    @Deprecated(message = "This method has been deprecated in favor of using the Activity Result API. See documentation for detailed usage", replaceWith = ReplaceWith("HipsUi.startActivateTerminalSession"))
    fun activateTerminal(requestCode: Int, activity: Activity)

    /**
     * Starts a Hips activation process for this device
     *
     * Activate this device with the Payment Back-End so it can process transactions.
     *
     * @param activateTerminalLauncher the terminal activation launcher used to start the activity for result
     */
    fun startActivateTerminalSession(activateTerminalLauncher: ActivityResultLauncher<HipsUiActivateTerminalLauncherInput>)

    /**
     * Starts a Hips parameters update for this device
     *
     * Update this device parameters with the Payment Back-End.
     *
     * @param requestCode the activity requestCode used in [androidx.appcompat.app.AppCompatActivity.onActivityResult] method
     * @param fragment the fragment that originates the request, [androidx.appcompat.app.AppCompatActivity.onActivityResult] need to be called in the activity
     */
    @Deprecated(message = "This method has been deprecated in favor of using the Activity Result API. See documentation for detailed usage", replaceWith = ReplaceWith("HipsUi.startUpdateTerminalSession"))
    fun updateTerminal(requestCode: Int, fragment: Fragment)

    /**
     * Starts a Hips parameters update for this device
     *
     * Update this device parameters with the Payment Back-End.
     *
     * @param requestCode the activity requestCode used in [androidx.appcompat.app.AppCompatActivity.onActivityResult] method
     * @param activity the activity that originates the request, [androidx.appcompat.app.AppCompatActivity.onActivityResult] need to be called in the activity
     */
    @Deprecated(message = "This method has been deprecated in favor of using the Activity Result API. See documentation for detailed usage", replaceWith = ReplaceWith("HipsUi.startUpdateTerminalSession"))
    fun updateTerminal(requestCode: Int, activity: Activity)

    /**
     * Starts a Hips parameters update for this device
     *
     * Update this device parameters with the Payment Back-End.
     *
     * @param updateTerminalLauncher the terminal update launcher used to start the activity for result
     */
    fun startUpdateTerminalSession(updateTerminalLauncher: ActivityResultLauncher<HipsUiUpdateTerminalLauncherInput>)

    /**
     * Registers a callback
     *
     * @param callbackManager the callback manager
     * @param hipsUiCallback the callback
     */
    @Deprecated(message = "This method has been deprecated in favor of using the Activity Result API. See documentation for detailed usage")
    fun registerCallback(callbackManager: CallbackManager, hipsUiCallback: HipsUiCallback<HipsResult>)

    /**
     * Unregisters a callback
     *
     * @param callbackManager the callback manager
     */
    @Deprecated(message = "This method has been deprecated in favor of using the Activity Result API. See documentation for detailed usage")
    @Throws(HipsException::class)
    fun unregisterCallback(callbackManager: CallbackManager)

    /**
     * Starts a HIPS settings screen
     *
     * @param hipsSettingsRequest the hips settings screen request
     * @param activity the activity that originates the request, [androidx.appcompat.app.AppCompatActivity.onActivityResult] need to be called in the activity
     */
    fun openSettings(hipsSettingsRequest: HipsSettingsRequest, activity: Activity)

    /**
     * Starts a HIPS settings screen
     *
     * @param hipsSettingsRequest the hips settings screen request
     * @param fragment the fragment that originates the request, [androidx.appcompat.app.AppCompatActivity.onActivityResult] need to be called in the activity
     */
    fun openSettings(hipsSettingsRequest: HipsSettingsRequest, fragment: Fragment)

    /**
     * Starts a HIPS settings screen
     *
     * @param activity the activity that originates the request, [androidx.appcompat.app.AppCompatActivity.onActivityResult] need to be called in the activity
     */
    fun openSettings(activity: Activity)

    /**
     * Starts a HIPS settings screen
     *
     * @param fragment the fragment that originates the request, [androidx.appcompat.app.AppCompatActivity.onActivityResult] need to be called in the activity
     */
    fun openSettings(fragment: Fragment)

    /**
     * Starts a Hips loyalty card read request
     *
     * Create and display preconfigured button which will trigger the loyalty card read request.
     * Client in response can get either a magnetic swipe data of the loyalty card or a scanned code
     * represented in a text form.
     *
     * @param hipsLoyaltyCardReadRequest the request parameters for the Hips loyalty card read request
     * @param requestCode the activity requestCode
     * @param fragment the fragment that originates the request
     */
    @Deprecated(message = "This method has been deprecated in favor of using the Activity Result API. See documentation for detailed usage", replaceWith = ReplaceWith("HipsUi.startLoyaltySession"))
    fun startLoyaltyCardReadRequest(
        hipsLoyaltyCardReadRequest: HipsLoyaltyCardReadRequest.MagSwipe,
        requestCode: Int,
        fragment: Fragment
    )

    /**
     * Starts a Hips loyalty card read request
     *
     * Create and display preconfigured button which will trigger the loyalty card read request.
     * Client in response can get either a magnetic swipe data of the loyalty card or a scanned code
     * represented in a text form.
     *
     * @param hipsLoyaltyCardReadRequest the request parameters for the Hips loyalty card read request
     * @param requestCode the activity requestCode
     * @param activity the activity that originates the request
     */
    @Deprecated(message = "This method has been deprecated in favor of using the Activity Result API. See documentation for detailed usage", replaceWith = ReplaceWith("HipsUi.startLoyaltySession"))
    fun startLoyaltyCardReadRequest(
        hipsLoyaltyCardReadRequest: HipsLoyaltyCardReadRequest.MagSwipe,
        requestCode: Int,
        activity: Activity
    )

    /**
     * Starts a Hips loyalty card read request
     *
     * Create and display preconfigured button which will trigger the loyalty card read request.
     * Client in response can get either a magnetic swipe data of the loyalty card or a scanned code
     * represented in a text form.
     *
     * @param loyaltyLauncher the loyalty card read request launcher used to start the activity for result
     * @param loyaltyRequest the request parameters for the Hips loyalty card read request
     */
    fun startLoyaltySession(loyaltyLauncher: ActivityResultLauncher<HipsUiLoyaltyCardReadLauncherInput>, loyaltyRequest: HipsLoyaltyCardReadRequest.MagSwipe)

    /**
     * Get an uiOptions helper object for customizing HIPS SDK screen layouts
     */
    val themeOptions: ThemeOptions
}
