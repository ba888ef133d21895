/*
 * Builds the core library's dependencies from a DigitaxTaximeter. The build flag and shift API key
 * are copied once at construction, while the Digitax config and logger are read from the taximeter
 * on every access.
 */
package com.landavik.sdk.digitax

import com.landavik.digitax.core.CoreKoinDependencies
import com.landavik.digitax.core.TaximeterConfig
import com.landavik.digitax.core.TaximeterType
import com.landavik.digitax.core.api.digitax.SelectableDigitaxApiConfig
import com.landavik.digitax.core.misc.Logger

internal class DigitaxCoreDependencies(
    private val taximeter: DigitaxTaximeter
) : CoreKoinDependencies {

    override val isDevelopmentBuild: Boolean = taximeter.isDevelopmentBuild

    override val digitaxShiftAPIKey: String = taximeter.digitaxShiftAPIKey

    /**
     * Fixed client name, the same for every taximeter instance.
     */
    override val clientName: String = "sdk-1.7.0"

    override val digitaxConfig: SelectableDigitaxApiConfig
        get() = taximeter._digitaxConfig

    override val logger: Logger
        get() = taximeter.taximeterLog

    override val taximeterType: TaximeterType
        get() = TaximeterType.Digitax

    /**
     * The taximeter itself serves as the TaximeterConfig, so any change on it is seen here.
     */
    override val config: TaximeterConfig
        get() = taximeter
}
