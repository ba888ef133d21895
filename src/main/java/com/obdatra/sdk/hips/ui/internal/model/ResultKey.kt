/*
 * Lists the results a screen can report: three fixed outcomes and two that carry data.
 */
package com.obdatra.sdk.hips.ui.internal.model

import java.io.Serializable

/**
 * Implements Serializable so that instances can be written with Java serialization.
 */
sealed class ResultKey : Serializable {
    object Ok : ResultKey()
    object Cancel : ResultKey()
    object Reload : ResultKey()

    data class ActivationComplete(val token: String) : ResultKey()
    data class ParamsUpdateComplete(val isSuccessful: Boolean) : ResultKey()
}
