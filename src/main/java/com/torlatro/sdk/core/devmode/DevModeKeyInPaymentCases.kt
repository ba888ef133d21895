/*
 * Enumerates the dev-mode key-in payment cases; each constant's nameResId supplies its label in
 * the selection list.
 */
package com.torlatro.sdk.core.devmode

import com.torlatro.sdk.R

internal enum class DevModeKeyInPaymentCases(override val nameResId: Int) : DevModeCase {
	Success(nameResId = R.string.dev_mode_key_in_payment_success),
	Unsuccessful(nameResId = R.string.dev_mode_key_in_payment_failed),
	NetworkError(nameResId = R.string.dev_mode_key_in_payment_network_error),
}
