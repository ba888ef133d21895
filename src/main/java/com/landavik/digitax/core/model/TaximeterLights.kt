/*
 * Holds two roof light flags, each null unless it is supplied.
 */
package com.landavik.digitax.core.model

class TaximeterLights(val roofLight: Boolean? = null, val extraRoofLight: Boolean? = null) {
}
