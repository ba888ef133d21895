/*
 * Lists the screens a dev-mode card payment can show; the view model below keeps one in its
 * LiveData, moving from Initial to Selection, then through Loading to Approved and Completed, or
 * to Failed or Invalid.
 */
package com.torlatro.sdk.feature.cardreader.ui.devmode.payment

import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason

sealed class DevModeCardPaymentState {
    
    object Initial : DevModeCardPaymentState()
    object Selection : DevModeCardPaymentState()
    object Loading : DevModeCardPaymentState()
    /**
     * A null gratuityAmount means no tip was simulated.
     */
    class Approved(val gratuityAmount: Long?) : DevModeCardPaymentState()
    class Completed(val payload: Transaction.ResultPayload) : DevModeCardPaymentState()
    class Failed(val reason: TransactionFailureReason) : DevModeCardPaymentState()
    object Invalid : DevModeCardPaymentState()
}
