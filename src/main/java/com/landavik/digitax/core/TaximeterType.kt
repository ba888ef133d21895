/*
 * Lists the taximeter kinds. TaximeterCore.init builds Digitax setup services only for Digitax.
 */
package com.landavik.digitax.core

enum class TaximeterType {
    Digitax
}
