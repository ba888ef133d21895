/*
 * Enumerates the dev-mode key-in refund cases; each constant's nameResId supplies its label in the
 * selection list.
 */
package com.torlatro.sdk.core.devmode

import com.torlatro.sdk.R

internal enum class DevModeKeyInRefundCases(override val nameResId: Int) : DevModeCase {
	Success(nameResId = R.string.dev_mode_key_in_refund_success),
	PaymentNotRefundable(nameResId = R.string.dev_mode_key_in_refund_not_refundable),
	Error(nameResId = R.string.dev_mode_key_in_refund_error),
}
