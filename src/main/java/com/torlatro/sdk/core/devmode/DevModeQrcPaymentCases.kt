package com.torlatro.sdk.core.devmode

import com.torlatro.sdk.R

/**
 * Simulated QR code payment outcomes, with one success case for each wallet.
 */
internal enum class DevModeQrcPaymentCases(override val nameResId: Int) : DevModeCase {
	SuccessWithPayPal(nameResId = R.string.dev_mode_qrc_payment_success_paypal),
	SuccessWithVenmo(nameResId = R.string.dev_mode_qrc_payment_success_venmo),
	CancelledByCustomer(nameResId = R.string.dev_mode_qrc_payment_cancelled_by_customer),
	TechnicalError(nameResId = R.string.dev_mode_qrc_payment_technical_error),
}
