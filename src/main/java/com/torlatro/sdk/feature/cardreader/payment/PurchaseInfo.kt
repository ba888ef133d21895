/*
 * Describes a purchase to run on a card reader: its id, amount, reference, gratuity and
 * accessibility mode, plus internal flags for restarting on timeout, instalments and authorization
 * in the flow. The class is sealed, and the internal create factory builds a PurchaseInfoImpl.
 */
package com.torlatro.sdk.feature.cardreader.payment

import java.util.UUID

sealed class PurchaseInfo {

    abstract val id: UUID

    abstract val amount: Long

    abstract val accessibilityMode: AccessibilityMode

    abstract val reference: TransactionReference

    abstract val gratuity: GratuityInfo

    internal abstract val restartOnTimeout: Boolean

    internal abstract val isInstalmentsEnabled: Boolean

    internal abstract val isAuthInFlowEnabled: Boolean

    companion object {
        /**
         * Every argument is required here, so PurchaseInfoImpl's default values never apply on
         * this path.
         */
        internal fun create(
            id: UUID,
            amount: Long,
            reference: TransactionReference,
            gratuity: GratuityInfo,
            restartOnTimeout: Boolean,
            isInstalmentsEnabled: Boolean,
            isAuthInFlowEnabled: Boolean,
            accessibilityMode: AccessibilityMode
        ): PurchaseInfo = PurchaseInfoImpl(
            id = id,
            amount = amount,
            reference = reference,
            gratuity = gratuity,
            restartOnTimeout = restartOnTimeout,
            isInstalmentsEnabled = isInstalmentsEnabled,
            isAuthInFlowEnabled = isAuthInFlowEnabled,
            accessibilityMode = accessibilityMode
        )
    }
}
