package com.torlatro.sdk.features

import android.os.Parcelable

/**
 * Something the SDK is asked to do; [featureId] names the configured feature that does it.
 */
interface Action : Parcelable {
    val featureId: String

    /**
     * Checks the action's own values before a flow starts.
     */
    fun validate(): Result<Unit> = Result.success(Unit)
}

/**
 * An action that only shows something (settings, reader info); a new one may replace the screen
 * that is open.
 */
interface Information : Action

/**
 * Looks up an earlier transaction without a screen.
 */
interface Transaction : Action

interface Payment : Action {
    /**
     * In minor units: 9.99 USD is 999.
     */
    val amount: Long
}

interface Refund : Action {
    /**
     * In minor units, or [ActionUtils.FULL_REFUND].
     */
    val amount: Long

    val refundReference: Any

    val paymentReferenceId: String?
        get() = null
}

/**
 * An action that decides by itself whether its screens are locked to portrait.
 */
interface OrientationLockAction : Action {
    fun lockPortraitOrientation(lockToPortrait: Boolean): Boolean
}
