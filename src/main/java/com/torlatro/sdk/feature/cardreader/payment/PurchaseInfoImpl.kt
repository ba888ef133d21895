/*
 * Concrete PurchaseInfo that holds the values as given. When it is built directly, restart on
 * timeout is off, instalments and authorization in the flow are on, and accessibility mode is
 * NotRequested.
 */
package com.torlatro.sdk.feature.cardreader.payment

import java.util.UUID

class PurchaseInfoImpl(
    override val id: UUID,
    override val amount: Long,
    override val reference: TransactionReference,
    override val gratuity: GratuityInfo,
    override val restartOnTimeout: Boolean = false,
    override val isInstalmentsEnabled: Boolean = true,
    override val isAuthInFlowEnabled: Boolean = true,
    override val accessibilityMode: AccessibilityMode = AccessibilityMode.NotRequested
) : PurchaseInfo()
