/*
 * Enumerates the dev-mode card payment cases; each constant carries the string resource that
 * addCaseView shows as its label.
 */
package com.torlatro.sdk.core.devmode

import com.torlatro.sdk.R

internal enum class DevModeCardPaymentCases(override val nameResId: Int) : DevModeCase {
	SuccessPaid(nameResId = R.string.dev_mode_card_payment_success_paid),
	CancelledByCustomer(nameResId = R.string.dev_mode_card_payment_cancelled_by_customer),
	TechnicalError(nameResId = R.string.dev_mode_card_payment_technical_error),
}
