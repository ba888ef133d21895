package com.torlatro.sdk.ui

import android.content.Intent
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.FeatureConf

/**
 * What a feature's screens see of the SDK's flow.
 */
interface SdkViewModel {
    val intent: Intent

    val action: Action

    val feature: FeatureConf

    /**
     * Ends the flow; [withResult] becomes its result when given.
     */
    fun finish(withResult: TorlatroResult? = null)

    /**
     * Sets the result the flow ends with, without ending it.
     */
    fun prepareResult(value: TorlatroResult)
}
