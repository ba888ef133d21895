/*
 * Internal data class behind CustomersSettings, equal when isEnabled matches.
 */
package com.torlatro.android.entities

internal data class CustomersSettingsImpl(
    override val isEnabled: Boolean
) : CustomersSettings
