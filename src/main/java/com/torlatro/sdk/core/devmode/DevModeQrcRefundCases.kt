/*
 * Enumerates the dev-mode QRC refund cases, with separate success cases for PayPal and Venmo; each
 * nameResId is the string addCaseView displays for that case.
 */
package com.torlatro.sdk.core.devmode

import com.torlatro.sdk.R

internal enum class DevModeQrcRefundCases(override val nameResId: Int) : DevModeCase {
	SuccessPayPalRefund(nameResId = R.string.dev_mode_qrc_refund_success_paypal),
	SuccessVenmoRefund(nameResId = R.string.dev_mode_qrc_refund_success_venmo),
	RefundNotFound(nameResId = R.string.dev_mode_qrc_refund_not_found),
	InsufficientFunds(nameResId = R.string.dev_mode_qrc_refund_insufficient_funds),
	RefundFailed(nameResId = R.string.dev_mode_qrc_refund_failed),
}
