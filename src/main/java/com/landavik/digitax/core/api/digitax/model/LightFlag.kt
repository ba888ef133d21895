/*
 * Assigns each light a distinct bit from 0x01 to 0x10, so several lights can be OR-ed into one
 * mask.
 */
package com.landavik.digitax.core.api.digitax.model

internal enum class LightFlag {
    RoofLight,
    Light4,
    Light3,
    Light2,
    Light1;

    fun toInt(): Int =
        when (this) {
            RoofLight -> 0x01
            Light4 -> 0x02
            Light3 -> 0x04
            Light2 -> 0x08
            Light1 -> 0x10
        }
}
