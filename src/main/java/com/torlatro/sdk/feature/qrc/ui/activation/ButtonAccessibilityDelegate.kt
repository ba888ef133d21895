/*
 * Configures an accessibility delegate builder so a view is described as a clickable Button.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import android.widget.Button
import com.torlatro.sdk.commons.accessibility.AccessibilityDelegateBuilder

private object ButtonAccessibilityDelegate : (AccessibilityDelegateBuilder) -> Unit {
    override fun invoke(builder: AccessibilityDelegateBuilder) {
        builder.className(Button::class.java.name)
        builder.isClickable(true)
    }
}
