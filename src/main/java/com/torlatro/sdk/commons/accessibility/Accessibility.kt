package com.torlatro.sdk.commons.accessibility

import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityManager

/**
 * Call forms taking the receiver as their first argument.
 */
fun getAccessibilityManager(context: Context): AccessibilityManager = context.accessibilityManager

fun announceText(accessibilityManager: AccessibilityManager, text: String) = accessibilityManager.announceText(text)

fun requestAccessibilityFocus(view: View) = view.requestAccessibilityFocus()

fun Context.isFontScaleEnabled(): Boolean = isFontScaleEnabled
