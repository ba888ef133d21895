/*
 * The possible controllers for a light, as chosen in LightsControl.
 */
package com.landavik.digitax.core.model

enum class LightMode {
    Taximeter,
    Sdk,
    Manual
}
