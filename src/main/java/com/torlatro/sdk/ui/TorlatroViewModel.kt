/*
 * Holds the state of one SDK flow, built from the activity's intent. It reads the Action extra,
 * looks up its FeatureConf in TorlatroSDKImpl.features, and publishes three things: screens to
 * views, the outcome to result, and completion to done. Every update goes through postValue, so it
 * may be called from any thread. The action and feature properties are lazy, so the first access
 * throws if the extra is missing or the featureId is not registered. The Factory passes the intent
 * in when the provider creates the model.
 */
package com.torlatro.sdk.ui

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.torlatro.sdk.TorlatroSDKImpl
import com.torlatro.sdk.commons.util.DevMode
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.error.TorlatroSDKFailureReason
import com.torlatro.sdk.core.error.TorlatroThrowable
import com.torlatro.sdk.core.requirements.RequirementsFragment
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.DevModeFeature
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.features.Information
import com.torlatro.sdk.features.OrientationLockAction

/**
 * A ViewModel subclass that encapsulates the SDK logic
 */
internal class TorlatroViewModel(
    override val intent: Intent,
) : ViewModel(),
    SdkViewModel {

    private val logger: Log = Log.get("TorlatroViewModel")

    /**
     * Starts as Cancelled, so if finish is called with null and prepareResult never ran, the flow
     * reports Cancelled.
     */
    internal val result = MutableLiveData<TorlatroResult>(TorlatroResult.Cancelled)
    internal val done = MutableLiveData(false)
    internal val views = MutableLiveData<NavView>(null)
    internal var isConfigurationChanged = false

    /** Returns the action that the SDK should carry on */
    override val action: Action by lazy {
        intent.getParcelableExtra<Action>(TorlatroIntent.TORLATRO_ACTION)
            ?: throw RuntimeException("No action found in the Intent.")
    }

    /** Returns the SDK feature related to the flow */
    override val feature: FeatureConf by lazy {
        // Throws TorlatroThrowable if the action's featureId is not registered.
        TorlatroSDKImpl.features[action.featureId]
            ?: throw TorlatroThrowable(action.featureId, "No feature found: ${action.featureId}")
    }

    /** Finishes the SDK flow with the result, if provided */
    override fun finish(withResult: TorlatroResult?) {
        // With a null argument, whatever result was prepared earlier (or the initial Cancelled)
        // stays in place; otherwise the result is posted before done.
        withResult?.let { prepareResult(it) }
        done.postValue(true)
    }

    /** Prepares the result of the action */
    override fun prepareResult(value: TorlatroResult) {
        result.postValue(value)
    }

    /**
     * Null when TorlatroSDKImpl.analytics is null, and in that case the report calls below are
     * skipped.
     */
    private val reporter: TorlatroActivityReporter? by lazy {
        TorlatroSDKImpl.analytics?.let {
            TorlatroActivityReporter.create(it)
        }
    }

    internal fun isActionValid() = feature.isActionValid(action)

    internal fun reportUnexpectedActivityFinish(
        failureReason: TorlatroSDKFailureReason
    ) {
        // Only the simple class name of the failure reason is reported, not its contents.
        reporter?.reportUnexpectedActivityFinish(failureReason::class.java.simpleName)
    }

    internal fun requirements() {
        val feature = feature
        // The dev-mode requirements are used only when dev mode is enabled and the feature
        // implements DevModeFeature; in every other case the normal requirements are used.
        val requirements = if (DevMode.isEnabled() && feature is DevModeFeature) {
            feature.devModeRequirements(action)
        } else {
            feature.requirements(action)
        }

        // Requirements are added to the builder in list order; an empty list still builds and
        // posts a RequirementsFragment.
        views.postValue(NavView(RequirementsFragment.Builder().apply {
            requirements.forEach { requirement(it) }
        }.build()))
    }

    /**
     * Reads the new intent rather than this model's own. It returns false instead of throwing when
     * the extra is missing or the feature is not registered, and returns true only for Information
     * actions.
     */
    internal fun shouldHandleNewIntent(intent: Intent?): Boolean {
        val action = intent?.getParcelableExtra<Action>(TorlatroIntent.TORLATRO_ACTION)
            ?: return false
        val feature = TorlatroSDKImpl.features[action.featureId]
            ?: return false
        logger.d("New intent with action: $action and feature: $feature")
        // We only actually handle information actions.
        return action is Information
    }

    internal fun shouldLockToPortrait(lockToPortrait: Boolean): Boolean {
        val action = action
        // Any other kind of action passes the requested flag through unchanged, so true stays
        // true.
        return if (action is OrientationLockAction) {
            action.lockPortraitOrientation(lockToPortrait)
        } else lockToPortrait
    }

    internal fun start() {
        val feature = feature
        // The same dev-mode rule as in requirements() chooses between the dev-mode screen and the
        // normal screen.
        views.postValue(NavView(if (DevMode.isEnabled() && feature is DevModeFeature) {
            feature.devModeScreen(action)
        } else feature.screen(action)))
    }

    class Factory(
        private val intent: Intent,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Builds a TorlatroViewModel for any requested class; the cast is unchecked.
            return TorlatroViewModel(intent) as T
        }
    }
}
