/*
 * Enumerates the dev-mode card refund cases; each constant's nameResId names the string that
 * addCaseView shows as label and content description.
 */
package com.torlatro.sdk.core.devmode

import com.torlatro.sdk.R

internal enum class DevModeCardRefundCases(override val nameResId: Int) : DevModeCase {
	SuccessRefund(nameResId = R.string.dev_mode_card_refund_success_refund),
	PaymentNotFound(nameResId = R.string.dev_mode_card_refund_payment_not_found),
	NotRefundable(nameResId = R.string.dev_mode_card_refund_not_refundable),
	TechnicalError(nameResId = R.string.dev_mode_card_refund_technical_error),
}
