package com.torlatro.sdk.features

import android.content.Context
import androidx.fragment.app.Fragment
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.util.ExternalConfig
import com.torlatro.sdk.core.Register
import com.torlatro.sdk.core.auth.AuthStateProvider
import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.auth.ServiceProvider
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.core.error.TorlatroSDKError
import com.torlatro.sdk.core.error.TorlatroSDKFailureReason
import com.torlatro.sdk.core.os.LocationInfoController
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.ui.TorlatroResult

/**
 * A feature of the SDK (e.g. card reader payments), as configured into it.
 */
interface FeatureConf {
    val ID: String

    /**
     * Takes the SDK modules the feature needs; runs before [internalInit].
     */
    fun setup(register: Register)

    fun internalInit(
        context: Context,
        serviceProvider: ServiceProvider,
        merchantConfig: MerchantConfig,
        authStateProvider: AuthStateProvider,
        locationInfo: LocationInfoController,
        analytics: Analytics,
        appInfo: AppInfo,
        isDebug: Boolean,
        analyticsWhileRoaming: Boolean,
        external: ExternalConfig?,
        globalContext: TorlatroGlobalContext.Initializer,
    )

    fun isActionValid(action: Action): Boolean = true

    /**
     * What must hold before [screen] of [action] may show.
     */
    fun requirements(action: Action): List<Prerequisite>

    fun screen(action: Action): Fragment

    /**
     * Runs [action] without a screen. Features without such actions fail them as invalid.
     */
    suspend fun headless(action: Action): TorlatroResult = TorlatroSDKError(TorlatroSDKFailureReason.InvalidAction)

    fun start()

    fun stop()
}

/**
 * Makes a feature when the SDK is configured with it.
 */
interface FeatureConfig {
    val ID: String

    fun create(): FeatureConf
}

/**
 * A feature that has its own screens for dev mode, where no reader or backend is used.
 */
interface DevModeFeature {
    fun devModeRequirements(action: Action): List<Prerequisite>

    fun devModeScreen(action: Action): Fragment
}
