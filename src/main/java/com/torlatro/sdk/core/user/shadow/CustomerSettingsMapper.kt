/*
 * Converts CustomersSettingsDto into CustomersSettings, and reads a missing enabled flag as false.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.CustomersSettings

class CustomerSettingsMapper {

    fun map(from: CustomersSettingsDto): CustomersSettings = CustomersSettings(
        isEnabled = from.isEnabled ?: false
    )
}
