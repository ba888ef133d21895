package com.obdatra.sdk.hips.ui.internal

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.obdatra.sdk.core.HipsCore
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.Params
import com.obdatra.sdk.core.internal.result.HipsUiActivation
import com.obdatra.sdk.core.internal.result.HipsUiLoyaltyCardRead
import com.obdatra.sdk.core.internal.result.HipsUiOfflineBatch
import com.obdatra.sdk.core.internal.result.HipsUiParamsUpdate
import com.obdatra.sdk.core.internal.result.HipsUiSettings
import com.obdatra.sdk.core.internal.result.HipsUiTransaction
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import com.obdatra.sdk.hips.common.model.HipsLoyaltyCardReadRequest
import com.obdatra.sdk.hips.common.model.HipsResult
import com.obdatra.sdk.hips.common.model.HipsSettingsRequest
import com.obdatra.sdk.hips.common.model.HipsTransactionRequest
import com.obdatra.sdk.hips.ui.CallbackManager
import com.obdatra.sdk.hips.ui.HipsUiCallback
import com.obdatra.sdk.hips.ui.R
import com.obdatra.sdk.hips.ui.internal.base.ViewModelFactory
import com.obdatra.sdk.hips.ui.internal.callback.CallbackManagerImpl
import com.obdatra.sdk.hips.ui.internal.model.HipsUiActivateTerminalLauncherInput
import com.obdatra.sdk.hips.ui.internal.model.HipsUiCaptureTransactionLauncherInput
import com.obdatra.sdk.hips.ui.internal.model.HipsUiLoyaltyCardReadLauncherInput
import com.obdatra.sdk.hips.ui.internal.model.HipsUiOfflineBatchUploadLauncherInput
import com.obdatra.sdk.hips.ui.internal.model.HipsUiPaymentTransactionLauncherInput
import com.obdatra.sdk.hips.ui.internal.model.HipsUiRefundTransactionLauncherInput
import com.obdatra.sdk.hips.ui.internal.model.HipsUiUpdateTerminalLauncherInput
import com.obdatra.sdk.hips.ui.internal.model.UiParams
import com.obdatra.sdk.hips.ui.internal.theme.HipsThemeOptions
import com.obdatra.sdk.hips.ui.internal.theme.ThemeOptions

/**
 * This is the entrypoint for the HipsSdk ui components.
 *
 * Used to launch Hips UI flows.
 *
 * IMPORTANT: make sure you initialise [HipsSdkUi] BEFORE using it.
 * An exception will be thrown otherwise.
 */
internal interface HipsSdkUi {

    /**
     * Each of these is backed by a lazy in Impl. Reading one before create() has supplied UiParams
     * throws.
     */
    val hipsCore: HipsCore
    val logger: Logger
    val params: Params
    val viewModelFactory: ViewModelFactory
    val themeOptions: ThemeOptions

    /**
     * Launch the Hips SDK Terminal Activation UI and will send a result when finished.
     *
     * Use the activityResultLauncher initialised by [startActivateTerminalSession]
     *
     * OR
     *
     * Use [registerCallback] and pass in implementation. Refer to [registerCallback] for details.
     *
     * @param requestCode the request code to be used when sending the request to the Hips Sdk.
     * @param activity Activity instance to launch from
     */
    fun launchActivation(requestCode: Int, activity: Activity)

    /**
     * Launch the Hips SDK Terminal Activation UI and will send a result when finished.
     *
     * Will return the result on pre-registered callback.
     * Please refer to [registerCallback] for details.
     *
     * @param requestCode the request code to be used when sending the request to the Hips Sdk.
     * @param fragment Fragment instance to launch from
     */
    fun launchActivation(requestCode: Int, fragment: Fragment)

    /**
     * Launch the Hips SDK Offline Batch Upload UI and will send a result when finished.
     *
     * Use the activityResultLauncher initialised by [startOfflineBatchUploadSession]
     *
     * OR
     *
     * Use [registerCallback] and pass in implementation. Refer to [registerCallback] for details.
     *
     * @param requestCode the request code to be used when sending the request to the Hips Sdk.
     * @param activity Activity instance to launch from
     */
    fun launchOfflineBatchUpload(requestCode: Int, activity: Activity)

    /**
     * Launch the Hips SDK Offline Batch Upload UI and will send a result when finished.
     *
     * Will return the result on pre-registered callback.
     * Please refer to [registerCallback] for details.
     *
     * @param requestCode the request code to be used when sending the request to the Hips Sdk.
     * @param fragment Fragment instance to launch from
     */
    fun launchOfflineBatchUpload(requestCode: Int, fragment: Fragment)

    /**
     * Launch the Hips UI params update and will send a result when finished.
     *
     * Use the activityResultLauncher initialised by [startUpdateTerminalSession]
     *
     * OR
     *
     * Use [registerCallback] and pass in implementation. Refer to [registerCallback] for details.
     *
     * @param requestCode the request code to be used when sending the request to the Hips Sdk.
     * @param activity Activity instance to launch from
     */
    fun launchParamUpdate(requestCode: Int, activity: Activity)

    /**
     * Launch the Hips UI params update and will send a result when finished.
     *
     * Will return the result on pre-registered callback.
     * Please refer to [registerCallback] for details.
     *
     * @param requestCode the request code to be used when sending the request to the Hips Sdk.
     * @param fragment Fragment instance to launch from
     */
    fun launchParamUpdate(requestCode: Int, fragment: Fragment)

    /**
     * Launch the Hips Loyalty Card Read Module and will send a result when finished.
     *
     * Use the activityResultLauncher initialised by [startLoyaltySession]
     *
     * OR
     *
     * Use [registerCallback] and pass in implementation. Refer to [registerCallback] for details.
     *
     * @param hipsLoyaltyCardReadRequest
     * @param requestCode the request code to be used when sending the request to the Hips Sdk.
     * @param activity the Activity instance to launch the request.
     */
    fun launchLoyaltyCardReadRequest(
        hipsLoyaltyCardReadRequest: HipsLoyaltyCardReadRequest,
        requestCode: Int,
        activity: Activity
    )

    /**
     * Launch the Hips Loyalty Card Read Module and will send a result when finished.
     *
     * Will return the result on pre-registered callback.
     * Please refer to [registerCallback] for details.
     *
     * @param hipsLoyaltyCardReadRequest
     * @param requestCode the request code to be used when sending the request to the Hips Sdk.
     * @param fragment the Fragment instance to launch the request.
     */
    fun launchLoyaltyCardReadRequest(
        hipsLoyaltyCardReadRequest: HipsLoyaltyCardReadRequest,
        requestCode: Int,
        fragment: Fragment
    )

    /**
     * Launch the Hips Payment Module and will send a result when finished.
     *
     * Use the activityResultLauncher initialised by [startPaymentSession] or [startRefundSession]
     *
     * OR
     *
     * Use [registerCallback] and pass in implementation. Refer to [registerCallback] for details.
     *
     * @param hipsTransactionRequest
     * @param requestCode the request code to be used when sending the request to the Hips Sdk.
     * @param activity the Activity instance to launch the request.
     */
    fun launchPayment(
        hipsTransactionRequest: HipsTransactionRequest,
        requestCode: Int,
        activity: Activity
    )

    /**
     * Launch the Hips Payment Module and will send a result when finished.
     *
     * Will return the result on pre-registered callback.
     * Please refer to [registerCallback] for details.
     *
     * @param hipsTransactionRequest
     * @param requestCode the request code to be used when sending the request to the Hips Sdk.
     * @param fragment the Fragment instance to launch the request.
     */
    fun launchPayment(
        hipsTransactionRequest: HipsTransactionRequest,
        requestCode: Int,
        fragment: Fragment
    )

    /**
     * Launch the Hips Sdk Settings Activity
     *
     * @param hipsSettingsRequest the request input parameter for launching the settings menu
     *
     * @param activity the Activity instance to launch the request.
     */
    fun launchSettings(hipsSettingsRequest: HipsSettingsRequest, activity: Activity)

    /**
     * Launch the Hips Sdk Settings Activity
     *
     * @param hipsSettingsRequest the request input parameter for launching the settings menu
     *
     * @param fragment the Fragment instance to launch the request.
     */
    fun launchSettings(hipsSettingsRequest: HipsSettingsRequest, fragment: Fragment)

    /**
     * The callback manager used to process callback request and result intent.
     *
     * Use with [unregisterCallback] to unregister the callback when you do not need to receive a result
     *
     * @param callbackManager the callback manager instance from the callback factory
     *
     * @param hipsUiCallback the hips ui callback interface implementation
     */
    fun registerCallback(
        callbackManager: CallbackManager,
        hipsUiCallback: HipsUiCallback<HipsResult>
    )

    /**
     * Unregisters the callback, ensure that [registerCallback] is called first to register the
     * callback before calling this
     *
     * @param callbackManager the callback manager instance from the callback factory
     */
    fun unregisterCallback(
        callbackManager: CallbackManager
    )

    /**
     * Initiates the transaction flow
     *
     * This is used with activity result launcher flows where you pass on your launcher.
     *
     * @param paymentTransactionLauncher
     * @param transactionRequest
     */
    fun startPaymentSession(
        paymentTransactionLauncher: ActivityResultLauncher<HipsUiPaymentTransactionLauncherInput>,
        transactionRequest: HipsTransactionRequest.Payment
    )

    /**
     * Initiates the refund flow
     *
     * This is used with activity result launcher flows where you pass on your launcher.
     *
     * @param refundTransactionLauncher
     * @param transactionRequest
     */
    fun startRefundSession(
        refundTransactionLauncher: ActivityResultLauncher<HipsUiRefundTransactionLauncherInput>,
        transactionRequest: HipsTransactionRequest.Refund
    )

    /**
     * Initiates the capture flow
     *
     * This is used with activity result launcher flows where you pass on your launcher.
     *
     * @param captureTransactionLauncher
     * @param transactionRequest
     */
    fun startCaptureSession(
        captureTransactionLauncher: ActivityResultLauncher<HipsUiCaptureTransactionLauncherInput>,
        transactionRequest: HipsTransactionRequest.Capture
    )

    /**
     * Initiates the params update flow
     *
     * This is used with activity result launcher flows where you pass on your launcher.
     *
     * @param updateTerminalLauncher
     */
    fun startUpdateTerminalSession(
        updateTerminalLauncher: ActivityResultLauncher<HipsUiUpdateTerminalLauncherInput>
    )

    /**
     * Initiates the terminal activation flow
     *
     * This is used with activity result launcher flows where you pass on your launcher.
     *
     * @param activateTerminalLauncher
     */
    fun startActivateTerminalSession(
        activateTerminalLauncher: ActivityResultLauncher<HipsUiActivateTerminalLauncherInput>
    )

    /**
     * Initiates the offline batch upload flow
     *
     * This is used with activity result launcher flows where you pass on your launcher.
     *
     * @param offlineBatchUploadLauncher
     */
    fun startOfflineBatchUploadSession(
        offlineBatchUploadLauncher: ActivityResultLauncher<HipsUiOfflineBatchUploadLauncherInput>
    )

    /**
     * Initiates the mag loyalty card read flow
     *
     * This is used with activity result launcher flows where you pass on your launcher.
     *
     * @param loyaltyLauncher
     */
    fun startLoyaltySession(
        loyaltyLauncher: ActivityResultLauncher<HipsUiLoyaltyCardReadLauncherInput>,
        loyaltyRequest: HipsLoyaltyCardReadRequest.MagSwipe
    )

    companion object {

        // Touching Impl runs its init block, which sets instance, then stores uiParams. The
        // returned object is always the single Impl.
        fun create(uiParams: UiParams): HipsSdkUi {
            return Impl.init(uiParams)
        }

        /**
         * Getter to get the SDK instance of the [HipsSdkUi]. This will only be set after [HipsSdkUi] has been initialised.
         *
         * IMPORTANT: make sure you initialise [HipsSdkUi] BEFORE using it.
         * An exception will be thrown otherwise.
         */
        lateinit var instance: HipsSdkUi
            // Only this module can assign it. Reading it before Impl has been touched throws
            // UninitializedPropertyAccessException.
            internal set
    }

    object Impl : HipsSdkUi {

        /**
         * initialise the instance
         */
        init {
            // Runs once, when Impl is first touched, for example by create(). So instance is
            // already set when init() returns it. It points at this object even before uiParams
            // has been assigned.
            instance = this
        }

        /**
         * Each of these resolves on first read and throws UninitializedPropertyAccessException if
         * init() has not yet set uiParams.
         */
        private val paramsLazy: Lazy<Params> = lazy { uiParams.params }
        private val hipsCoreLazy: Lazy<HipsCore> = lazy { uiParams.hipsCore }
        private val loggerLazy: Lazy<Logger> = lazy { uiParams.params.hipsConfig.getLogger() ?: com.obdatra.sdk.core.internal.NoOpLogger() }
        /**
         * Built from the application context, not from a launching activity, so it is shared
         * across every flow.
         */
        private val themeOptionsLazy: Lazy<ThemeOptions> =
            lazy { HipsThemeOptions(uiParams.params.appContext) }
        /**
         * Reading the logger property here also forces loggerLazy. Building the factory therefore
         * needs uiParams.params.hipsConfig to be available.
         */
        private val viewModelFactoryLazy: Lazy<ViewModelFactory> = lazy {
            ViewModelFactory(
                hipsCore = uiParams.hipsCore,
                schedulerProvider = uiParams.params.schedulerProvider,
                appContext = uiParams.params.appContext,
                logger = logger
            )
        }

        private lateinit var uiParams: UiParams
        /**
         * One shared request code for every result-based launch. Each launch overwrites it, so if
         * two flows are started back to back, only the later one's result reaches the registered
         * callback. It starts at -1. The launcher-based start*Session methods and launchSettings
         * never change it.
         */
        private var pendingRequestCode: Int = -1

        override val hipsCore: HipsCore
            get() = hipsCoreLazy.value
        override val logger: Logger
            get() = loggerLazy.value
        override val params: Params
            get() = paramsLazy.value
        override val viewModelFactory: ViewModelFactory
            get() = viewModelFactoryLazy.value
        override val themeOptions: ThemeOptions
            get() = themeOptionsLazy.value

        /**
         * Stores uiParams and returns the singleton. The lazies below read uiParams only on first
         * access and then cache the value. Calling init again with different UiParams does not
         * change hipsCore, params, logger, themeOptions or viewModelFactory once they have been
         * read.
         */
        fun init(uiParams: UiParams): HipsSdkUi {
            this.uiParams = uiParams
            return instance
        }

        override fun launchActivation(requestCode: Int, activity: Activity) {
            logger.log(
                tag = HipsUiMainActivity::class.java.simpleName,
                message = "launchActivation startActivityForResult $requestCode"
            )
            // Stored before launching so the registered callback can match this launch's result by
            // request code.
            pendingRequestCode = requestCode
            activity.startActivityForResult(
                createSettingsIntent(
                    settings = HipsUiSettings.Request.Activation,
                    activity = activity
                ),
                pendingRequestCode
            )
        }

        override fun launchActivation(requestCode: Int, fragment: Fragment) {
            logger.log(
                tag = HipsUiMainActivity::class.java.simpleName,
                message = "launchActivation startActivityForResult $requestCode"
            )
            pendingRequestCode = requestCode
            // The intent is built from requireActivity(), which throws if the fragment is not
            // attached. The result comes back through the fragment's own startActivityForResult.
            fragment.startActivityForResult(
                createSettingsIntent(
                    settings = HipsUiSettings.Request.Activation,
                    activity = fragment.requireActivity()
                ),
                pendingRequestCode
            )
        }

        override fun launchOfflineBatchUpload(requestCode: Int, activity: Activity) {
            logger.log(
                tag = HipsUiMainActivity::class.java.simpleName,
                message = "launchOfflineBatchUpload startActivityForResult $requestCode"
            )
            pendingRequestCode = requestCode
            // Offline batch goes through createRefundIntent. It therefore uses the same navigation
            // value, 3003, as refund and capture, with the OfflineBatch request telling them
            // apart.
            activity.startActivityForResult(
                createRefundIntent(
                    activity,
                    HipsUiTransaction.Request(HipsTransactionRequest.OfflineBatch)
                ),
                pendingRequestCode
            )
        }

        override fun launchOfflineBatchUpload(requestCode: Int, fragment: Fragment) {
            logger.log(
                tag = HipsUiMainActivity::class.java.simpleName,
                message = "launchOfflineBatchUpload startActivityForResult $requestCode"
            )
            pendingRequestCode = requestCode
            fragment.startActivityForResult(
                createRefundIntent(
                    fragment.requireActivity(),
                    HipsUiTransaction.Request(HipsTransactionRequest.OfflineBatch)
                ),
                pendingRequestCode
            )
        }

        override fun launchParamUpdate(requestCode: Int, activity: Activity) {
            logger.log(
                tag = HipsUiMainActivity::class.java.simpleName,
                message = "launchParamUpdate startActivityForResult $requestCode"
            )
            pendingRequestCode = requestCode
            activity.startActivityForResult(
                createSettingsIntent(
                    settings = HipsUiSettings.Request.ParamUpdate,
                    activity = activity
                ),
                pendingRequestCode
            )
        }

        override fun launchParamUpdate(requestCode: Int, fragment: Fragment) {
            logger.log(
                tag = HipsUiMainActivity::class.java.simpleName,
                message = "launchParamUpdate startActivityForResult $requestCode"
            )
            pendingRequestCode = requestCode
            fragment.startActivityForResult(
                createSettingsIntent(
                    settings = HipsUiSettings.Request.ParamUpdate,
                    activity = fragment.requireActivity()
                ),
                pendingRequestCode
            )
        }

        override fun launchLoyaltyCardReadRequest(
            hipsLoyaltyCardReadRequest: HipsLoyaltyCardReadRequest,
            requestCode: Int,
            activity: Activity
        ) {
            logger.log(
                tag = HipsUiMainActivity::class.java.simpleName,
                message = "launchLoyaltyCardReadRequest startActivityForResult $requestCode"
            )
            pendingRequestCode = requestCode
            val request = HipsUiLoyaltyCardRead.Request(hipsLoyaltyCardReadRequest)

            // Only MagSwipe requests start an activity. Any other subtype launches nothing, and no
            // result will arrive for the stored request code.
            when (hipsLoyaltyCardReadRequest) {
                is HipsLoyaltyCardReadRequest.MagSwipe -> {
                    activity.startActivityForResult(
                        createLoyaltyCardReadIntent(activity, request),
                        pendingRequestCode
                    )
                }
            }
        }

        override fun launchLoyaltyCardReadRequest(
            hipsLoyaltyCardReadRequest: HipsLoyaltyCardReadRequest,
            requestCode: Int,
            fragment: Fragment
        ) {
            logger.log(
                tag = HipsUiMainActivity::class.java.simpleName,
                message = "launchLoyaltyCardReadRequest startActivityForResult $requestCode"
            )
            pendingRequestCode = requestCode
            val request = HipsUiLoyaltyCardRead.Request(hipsLoyaltyCardReadRequest)

            // Same rule as the Activity overload: only MagSwipe starts the loyalty flow.
            when (hipsLoyaltyCardReadRequest) {
                is HipsLoyaltyCardReadRequest.MagSwipe -> {
                    fragment.startActivityForResult(
                        createLoyaltyCardReadIntent(fragment.requireActivity(), request),
                        pendingRequestCode
                    )
                }
            }
        }

        override fun launchPayment(
            hipsTransactionRequest: HipsTransactionRequest,
            requestCode: Int,
            fragment: Fragment
        ) {
            logger.log(
                tag = HipsUiMainActivity::class.java.simpleName,
                message = "launchPayment startActivityForResult $requestCode"
            )
            pendingRequestCode = requestCode
            val request = HipsUiTransaction.Request(hipsTransactionRequest)

            // Capture shares the refund intent and its navigation value 3003. Any other subtype,
            // OfflineBatch included, throws a TECHNICAL_ERROR HipsException. By then
            // pendingRequestCode has already been overwritten. Batch uploads go through
            // launchOfflineBatchUpload instead.
            val intent = when (hipsTransactionRequest) {
                is HipsTransactionRequest.Payment -> createPaymentIntent(fragment.requireActivity(), request)
                is HipsTransactionRequest.Refund -> createRefundIntent(fragment.requireActivity(), request)
                is HipsTransactionRequest.Capture -> createRefundIntent(fragment.requireActivity(), request) // same intent as refund
                else ->
                    throw HipsException(
                        hipsDeclineErrorCode = HipsDeclineErrorCode.TECHNICAL_ERROR,
                        errorMessage = "Unsupported launch param $hipsTransactionRequest, please see documentation for launching payment."
                    )
            }

            fragment.startActivityForResult(intent, pendingRequestCode)
        }

        override fun launchPayment(
            hipsTransactionRequest: HipsTransactionRequest,
            requestCode: Int,
            activity: Activity
        ) {
            logger.log(
                tag = HipsUiMainActivity::class.java.simpleName,
                message = "launchPayment startActivityForResult $requestCode"
            )
            pendingRequestCode = requestCode
            val request = HipsUiTransaction.Request(hipsTransactionRequest)

            // Same mapping as the Fragment overload. Capture uses the refund intent, and any
            // subtype other than Payment, Refund or Capture throws after pendingRequestCode is
            // set.
            val intent = when (hipsTransactionRequest) {
                is HipsTransactionRequest.Payment -> createPaymentIntent(activity, request)
                is HipsTransactionRequest.Refund -> createRefundIntent(activity, request)
                is HipsTransactionRequest.Capture -> createRefundIntent(activity, request) // same intent as refund
                else ->
                    throw HipsException(
                        hipsDeclineErrorCode = HipsDeclineErrorCode.TECHNICAL_ERROR,
                        errorMessage = "Unsupported launch param $hipsTransactionRequest, please see documentation for launching payment."
                    )
            }

            activity.startActivityForResult(intent, pendingRequestCode)
        }

        /**
         * Started with startActivity, not for a result, so pendingRequestCode is left alone and no
         * result reaches the registered callback.
         */
        override fun launchSettings(hipsSettingsRequest: HipsSettingsRequest, activity: Activity) {
            logger.log(
                tag = HipsUiMainActivity::class.java.simpleName,
                message = "launchSettings startActivity"
            )
            val request = HipsUiSettings.Request.Menu(hipsSettingsRequest)
            activity.startActivity(createMenuIntent(activity, request))
        }

        /**
         * Fragment variant. The intent is built from the host activity, so this throws if the
         * fragment is not attached.
         */
        override fun launchSettings(hipsSettingsRequest: HipsSettingsRequest, fragment: Fragment) {
            logger.log(
                tag = HipsUiMainActivity::class.java.simpleName,
                message = "launchSettings startActivity"
            )
            val request = HipsUiSettings.Request.Menu(hipsSettingsRequest)
            fragment.startActivity(createMenuIntent(fragment.requireActivity(), request))
        }

        override fun registerCallback(
            callbackManager: CallbackManager,
            hipsUiCallback: HipsUiCallback<HipsResult>
        ) {
            // Only the implementation from the provided factory can carry the result hook. Any
            // other CallbackManager throws a TECHNICAL_ERROR HipsException.
            if (callbackManager is CallbackManagerImpl) {
                callbackManager.registerCallback(
                    object : CallbackManagerImpl.Callback {
                        // pendingRequestCode is read when a result arrives, not when the callback
                        // is registered. Registering once therefore covers every later launch.
                        override fun onActivityResult(
                            requestCode: Int,
                            resultCode: Int,
                            data: Intent?
                        ): Boolean {
                            // Results whose request code doesn't match the last launch are
                            // skipped. The method still returns true for every call, matching or
                            // not.
                            if (requestCode == pendingRequestCode) {
                                if (resultCode == Activity.RESULT_OK) {
                                    // The flow's outcome travels as a serializable extra under
                                    // this key. With RESULT_OK and no extra, or a type not listed
                                    // below, the else branch runs and the callback gets neither
                                    // onResult nor onError.
                                    when (val result = data?.getSerializableExtra("com.obdatra.sdk.hips.ui.internal:result")) {
                                        // Payment transaction request
                                        is HipsUiTransaction.Result.Transaction -> hipsUiCallback.onResult(
                                            HipsResult.Transaction(result.hipsTransactionResult)
                                        )
                                        is HipsUiTransaction.Result.Failed -> hipsUiCallback.onError(
                                            result.hipsException.hipsDeclineErrorCode.reason,
                                            result.hipsException.errorMessage
                                        )
                                        // Loyalty card (MagSwipe) request
                                        is HipsUiLoyaltyCardRead.Result.MagSwipe -> hipsUiCallback.onResult(
                                            HipsResult.LoyaltyCardRead(result.hipsLoyaltyCardReadResult)
                                        )
                                        is HipsUiLoyaltyCardRead.Result.Failed -> hipsUiCallback.onError(
                                            result.hipsException.hipsDeclineErrorCode.reason,
                                            result.hipsException.errorMessage
                                        )
                                        // Activate terminal request
                                        is HipsUiActivation.Result.Success -> hipsUiCallback.onResult(
                                            HipsResult.Activation(result.hipsActivationResult)
                                        )
                                        is HipsUiActivation.Result.Failed -> hipsUiCallback.onError(
                                            result.hipsException.hipsDeclineErrorCode.reason,
                                            result.hipsException.errorMessage
                                        )
                                        // Param Update request
                                        is HipsUiParamsUpdate.Result.ParamsUpdate -> hipsUiCallback.onResult(
                                            HipsResult.ParamsUpdate(result.hipsParamsUpdateResult)
                                        )
                                        is HipsUiParamsUpdate.Result.Failed -> hipsUiCallback.onError(
                                            result.hipsException.hipsDeclineErrorCode.reason,
                                            result.hipsException.errorMessage
                                        )
                                        // Offline Batch Upload request
                                        is HipsUiOfflineBatch.Result.Success -> hipsUiCallback.onResult(
                                            HipsResult.OfflineBatch(result.hipsOfflineBatchResult)
                                        )
                                        is HipsUiOfflineBatch.Result.Failed -> hipsUiCallback.onError(
                                            result.hipsException.hipsDeclineErrorCode.reason,
                                            result.hipsException.errorMessage
                                        )
                                        // catch all step
                                        else -> {}
                                    }
                                } else {
                                    // Any result code other than RESULT_OK, not just
                                    // RESULT_CANCELED, is reported as cancelled by the user. The
                                    // message is a localized string from the app context.
                                    hipsUiCallback.onError(
                                        errorCode = HipsDeclineErrorCode.CANCELLED_BY_USER.reason,
                                        errorMessage = params.appContext.getString(R.string.hips_sdk_ui_transaction_cancelled)
                                    )
                                }
                            }
                            return true
                        }
                    }
                )
            } else {
                throw HipsException(
                    hipsDeclineErrorCode = HipsDeclineErrorCode.TECHNICAL_ERROR,
                    errorMessage = "Unexpected CallbackManager, please use the provided Factory."
                )
            }
        }

        /**
         * Results from the launcher-based sessions come back through the launcher's own contract.
         * These methods don't touch pendingRequestCode, so the registered callback does not see
         * them.
         */
        override fun startPaymentSession(
            paymentTransactionLauncher: ActivityResultLauncher<HipsUiPaymentTransactionLauncherInput>,
            transactionRequest: HipsTransactionRequest.Payment
        ) {
            paymentTransactionLauncher
                .launch(
                    HipsUiPaymentTransactionLauncherInput(
                        request = transactionRequest
                    )
                )
        }

        override fun startRefundSession(
            refundTransactionLauncher: ActivityResultLauncher<HipsUiRefundTransactionLauncherInput>,
            transactionRequest: HipsTransactionRequest.Refund
        ) {
            refundTransactionLauncher
                .launch(
                    HipsUiRefundTransactionLauncherInput(
                        request = transactionRequest
                    )
                )
        }

        override fun startCaptureSession(
            captureTransactionLauncher: ActivityResultLauncher<HipsUiCaptureTransactionLauncherInput>,
            transactionRequest: HipsTransactionRequest.Capture
        ) {
            captureTransactionLauncher
                .launch(
                    HipsUiCaptureTransactionLauncherInput(
                        request = transactionRequest
                    )
                )
        }

        /**
         * The input carries no data. The terminal update flow needs nothing from the caller.
         */
        override fun startUpdateTerminalSession(
            updateTerminalLauncher: ActivityResultLauncher<HipsUiUpdateTerminalLauncherInput>
        ) {
            updateTerminalLauncher
                .launch(
                    HipsUiUpdateTerminalLauncherInput()
                )
        }

        override fun startActivateTerminalSession(
            activateTerminalLauncher: ActivityResultLauncher<HipsUiActivateTerminalLauncherInput>
        ) {
            activateTerminalLauncher
                .launch(
                    HipsUiActivateTerminalLauncherInput()
                )
        }

        override fun startOfflineBatchUploadSession(
            offlineBatchUploadLauncher: ActivityResultLauncher<HipsUiOfflineBatchUploadLauncherInput>
        ) {
            offlineBatchUploadLauncher
                .launch(HipsUiOfflineBatchUploadLauncherInput())
        }

        /**
         * Only MagSwipe is accepted by type here, matching the single branch handled by
         * launchLoyaltyCardReadRequest.
         */
        override fun startLoyaltySession(
            loyaltyLauncher: ActivityResultLauncher<HipsUiLoyaltyCardReadLauncherInput>,
            loyaltyRequest: HipsLoyaltyCardReadRequest.MagSwipe
        ) {
            loyaltyLauncher
                .launch(
                    HipsUiLoyaltyCardReadLauncherInput(
                        request = loyaltyRequest
                    )
                )
        }

        override fun unregisterCallback(callbackManager: CallbackManager) {
            // Same type rule as registerCallback. A CallbackManager not made by the factory throws
            // instead of being ignored.
            if (callbackManager is CallbackManagerImpl) {
                callbackManager.unregisterCallback()
            } else {
                throw HipsException(
                    hipsDeclineErrorCode = HipsDeclineErrorCode.TECHNICAL_ERROR,
                    errorMessage = "Unexpected CallbackManager, please use the provided Factory."
                )
            }
        }

        /**
         * HipsUiMainActivity gets the request under the ":request" key and a route number under
         * ":navigation". In this file, 2002 is used only for the settings menu.
         */
        private fun createMenuIntent(activity: Activity, menu: HipsUiSettings.Request.Menu): Intent {
            val intent = Intent(activity, HipsUiMainActivity::class.java)
            intent.putExtras(
                bundleOf(
                    "com.obdatra.sdk.hips.ui.internal:request" to menu,
                    "com.obdatra.sdk.hips.ui.internal:navigation" to HipsUiMainActivity.NAVIGATION_TARGET_SETTINGS
                )
            )
            return intent
        }

        /**
         * Loyalty card reads use navigation value 4004 and a HipsUiLoyaltyCardRead.Request.
         */
        private fun createLoyaltyCardReadIntent(
            activity: Activity,
            request: HipsUiLoyaltyCardRead.Request
        ): Intent {
            val intent = Intent(activity, HipsUiMainActivity::class.java)
            intent.putExtras(
                bundleOf(
                    "com.obdatra.sdk.hips.ui.internal:request" to request,
                    "com.obdatra.sdk.hips.ui.internal:navigation" to HipsUiMainActivity.NAVIGATION_TARGET_LOYALTY_CARD_READ
                )
            )
            return intent
        }

        /**
         * Only Payment requests use navigation value 1001.
         */
        private fun createPaymentIntent(activity: Activity, request: HipsUiTransaction.Request): Intent {
            val intent = Intent(activity, HipsUiMainActivity::class.java)
            intent.putExtras(
                bundleOf(
                    "com.obdatra.sdk.hips.ui.internal:request" to request,
                    "com.obdatra.sdk.hips.ui.internal:navigation" to HipsUiMainActivity.NAVIGATION_TARGET_PAYMENT
                )
            )
            return intent
        }

        /**
         * Navigation value 3003 is shared by refund, capture and offline batch requests.
         */
        private fun createRefundIntent(activity: Activity, request: HipsUiTransaction.Request): Intent {
            val intent = Intent(activity, HipsUiMainActivity::class.java)
            intent.putExtras(
                bundleOf(
                    "com.obdatra.sdk.hips.ui.internal:request" to request,
                    "com.obdatra.sdk.hips.ui.internal:navigation" to HipsUiMainActivity.NAVIGATION_TARGET_IN_PROGRESS
                )
            )
            return intent
        }

        /**
         * Activation and ParamUpdate share navigation value 5005. The HipsUiSettings request
         * placed under the request key is what separates them.
         */
        private fun createSettingsIntent(settings: HipsUiSettings, activity: Activity): Intent {
            val intent = Intent(activity, HipsUiMainActivity::class.java)
            intent.putExtras(
                bundleOf(
                    "com.obdatra.sdk.hips.ui.internal:request" to settings,
                    "com.obdatra.sdk.hips.ui.internal:navigation" to HipsUiMainActivity.NAVIGATION_TARGET_SETTINGS_DIALOG
                )
            )
            return intent
        }
    }
}
