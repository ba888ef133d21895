/*
 * Turns the nullable settings DTO into the VenmoQrcSettings entity, treating any missing flag as
 * false.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.VenmoQrcSettings

internal class VenmoQrcSettingsMapper {
    fun map(from: VenmoQrcSettingsDto) = VenmoQrcSettings(from.isEnabled ?: false, from.isCheckoutEnabled ?: false)
}
