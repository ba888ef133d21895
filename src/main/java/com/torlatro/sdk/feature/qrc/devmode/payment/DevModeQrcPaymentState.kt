/*
 * Models the stages of a simulated QR code payment: Initial, Selection, Loading, then Failed,
 * Completed or Invalid. Failed carries the failure reason and whether to finish, and Completed
 * carries the payment.
 */
package com.torlatro.sdk.feature.qrc.devmode.payment

import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason

internal sealed class DevModeQrcPaymentState(private val description: String) {
    object Initial : DevModeQrcPaymentState("Initial")

    object Selection : DevModeQrcPaymentState("Selection")

    object Loading : DevModeQrcPaymentState("Loading")

    internal class Failed(val finish: Boolean, val reason: QrcTransactionFailureReason) : DevModeQrcPaymentState("Failed($finish)")

    internal class Completed(val payment: QrcPayment) : DevModeQrcPaymentState("Completed")

    object Invalid : DevModeQrcPaymentState("Invalid")
}
