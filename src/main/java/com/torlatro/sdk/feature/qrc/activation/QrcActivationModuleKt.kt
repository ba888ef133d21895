/*
 * Short factory functions that name each QrcActivationModule.ActivationState value, several of
 * them marked inline.
 */
@file:JvmName("QrcActivationModuleKt")
@file:Suppress("NOTHING_TO_INLINE")

package com.torlatro.sdk.feature.qrc.activation

internal fun initial() = QrcActivationModule.ActivationState.Unknown

internal fun activated(enabled: Boolean) = QrcActivationModule.ActivationState.Activated(enabled)
internal inline fun notActivated() = QrcActivationModule.ActivationState.NotActivated
/**
 * Gives the same Unknown state that initial() returns, so an unauthenticated module looks
 * identical to a fresh one.
 */
internal inline fun notAuthenticated() = QrcActivationModule.ActivationState.Unknown
internal inline fun notEnabled() = QrcActivationModule.ActivationState.FeatureNotEnabled
internal inline fun activating() = QrcActivationModule.ActivationState.Activating
internal fun activationFailed(reason: QrcActivationFailureReason): QrcActivationModule.ActivationState =
  QrcActivationModule.ActivationState.ActivationFailed(reason)
