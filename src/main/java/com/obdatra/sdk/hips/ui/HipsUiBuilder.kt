package com.obdatra.sdk.hips.ui

import android.content.Context
import android.content.SharedPreferences
import com.obdatra.sdk.core.internal.model.Params
import com.obdatra.sdk.core.internal.scheduler.HipsSchedulerProvider
import com.obdatra.sdk.core.internal.store.PreferenceHelper
import com.obdatra.sdk.hips.ui.internal.HipsUiImpl
import unnamed.HipsConfig

/**
 * Hips Ui SDK Builder. Use fluent methods to set config for the Hips SDK.
 */
class HipsUiBuilder {

    /**
     * Created once per builder, so every HipsUi built from the same builder gets this same config
     * and scheduler provider.
     */
    private val config = HipsConfig()
    private val schedulerProvider = HipsSchedulerProvider()

    /**
     * build() before appContext() throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    /**
     * Set Android application Context
     */
    fun appContext(appContext: Context): HipsUiBuilder {
        this.appContext = appContext
        return this
    }

    /**
     * Build and initialise Hips SDK
     * @return Hips SDK instance
     */
    fun build(): HipsUi {
        // Preferences are resolved from the context at build time, not when appContext() is
        // called.
        val preferences: SharedPreferences = PreferenceHelper.defaultPrefs(appContext)
        return HipsUiImpl(Params(appContext, schedulerProvider, config, preferences))
    }
}
