/*
 * Sets the light modes: the roof light defaults to Taximeter and the extra light to Manual.
 */
package com.landavik.digitax.core.model

class LightsControl(
    val roofLightMode: LightMode = LightMode.Taximeter,
    val extraLightMode: LightMode = LightMode.Manual
)
