/*
 * Forwards every Taximeter call to a DigitaxTaximeter built from the same key and development
 * flag.
 */
package com.landavik.sdk

import com.landavik.sdk.digitax.DigitaxTaximeter

class LandavikTaximeter(private val digitaxShiftAPIKey: String, private val isDevelopmentBuild: Boolean) :
    Taximeter by DigitaxTaximeter(digitaxShiftAPIKey, isDevelopmentBuild)
