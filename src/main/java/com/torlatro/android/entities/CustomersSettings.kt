/*
 * Declares a single enabled flag, and CustomersSettings(isEnabled) through the companion creates
 * the internal implementation.
 */
package com.torlatro.android.entities

interface CustomersSettings {
    val isEnabled: Boolean

    companion object : (Boolean) -> CustomersSettings {
        override fun invoke(isEnabled: Boolean): CustomersSettings =
            CustomersSettingsImpl(isEnabled)
    }
}
