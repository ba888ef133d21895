/*
 * Lists taximeter brands, with Digitax as the only constant.
 */
package com.landavik.digitax.core.api.digitax

enum class TaximeterBrand {
    Digitax
}
