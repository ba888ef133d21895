/*
 * Declares what the host app must supply to the core module: identity, API settings, taximeter
 * type and config, and logging.
 */
package com.landavik.digitax.core

import com.landavik.digitax.core.api.digitax.DigitaxApiConfig
import com.landavik.digitax.core.misc.Logger

interface CoreKoinDependencies {
    val clientName: String
    val isDevelopmentBuild: Boolean
        get() = false
    val digitaxShiftAPIKey: String
    val taximeterType: TaximeterType
    val digitaxConfig: DigitaxApiConfig
    val config: TaximeterConfig
    val logger: Logger
}
