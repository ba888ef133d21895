/*
 * Names the taximeter models, whose constant names are written verbatim into upload JSON.
 */
package com.landavik.digitax.core.api.digitax

enum class TaximeterType {
    SVE06,
    SVM05
}
