/*
 * Carries only a constant identifier in its companion; instances have no members.
 */
package com.torlatro.sdk.feature.qrc.venmo

@Suppress("UNUSED")
class VenmoQrcFeatureDelegate {

    companion object {
        const val ID = "VenmoQRC"
    }
}
