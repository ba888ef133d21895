/*
 * Holds core settings and derives the taximeter API config from the update interval.
 */
package com.landavik.digitax.core

import com.landavik.digitax.core.api.digitax.DigitaxTaximeterAPI

class CoreConfig(
    val meterUpdateIntervalMs: Long = 2000
) {
    /**
     * Created once, on first access.
     */
    val digitaxAPIConfig: DigitaxTaximeterAPI.Config by lazy {
        DigitaxTaximeterAPI.Config(meterUpdateIntervalMs)
    }
}
