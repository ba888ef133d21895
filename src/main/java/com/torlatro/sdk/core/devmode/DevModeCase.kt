/*
 * Sealed type shared by the dev-mode case enums; nameResId holds each case's label string.
 */
package com.torlatro.sdk.core.devmode

sealed interface DevModeCase {
	val nameResId: Int
}
