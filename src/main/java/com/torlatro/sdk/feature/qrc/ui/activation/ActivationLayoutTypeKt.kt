/*
 * Picks the activation layout from a portrait-only resource flag and the device's screen reader
 * and font scale settings. Default needs all three favourable; anything else falls back to
 * Accessibility.
 */
@file:JvmName("ActivationLayoutTypeKt")

package com.torlatro.sdk.feature.qrc.ui.activation

import android.content.Context
import com.zalsavel.ui.extentions.isScreenReaderOn
import com.torlatro.sdk.commons.accessibility.isFontScaleEnabled
import com.torlatro.sdk.feature.qrc.R

fun Context.toLayoutType(): ActivationLayoutType {
    val isPortraitMode = resources.getBoolean(R.bool.activation_is_portrait_only)
    val isAccessibilityMode = isScreenReaderOn()
    val isFontSizeMode = isFontScaleEnabled

    return when {
        // For example, with a portrait-only flag but the screen reader on, the result is
        // Accessibility.
        isPortraitMode && !isAccessibilityMode && !isFontSizeMode -> ActivationLayoutType.Default
        else -> ActivationLayoutType.Accessibility
    }
}
