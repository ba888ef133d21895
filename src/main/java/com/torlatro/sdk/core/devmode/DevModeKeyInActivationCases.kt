/*
 * Enumerates the two dev-mode key-in activation cases, each labelled by its nameResId string
 * resource.
 */
package com.torlatro.sdk.core.devmode

import com.torlatro.sdk.R

internal enum class DevModeKeyInActivationCases(override val nameResId: Int) : DevModeCase {
	SuccessFlow(nameResId = R.string.dev_mode_key_in_activation_success_flow),
	ErrorFlow(nameResId = R.string.dev_mode_key_in_activation_error_flow),
}
