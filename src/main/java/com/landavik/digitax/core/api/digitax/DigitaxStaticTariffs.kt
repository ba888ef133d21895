package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.model.Tariff

/**
 * Contains predefined static tariffs used by the app.
 */
object DigitaxStaticTariffs {
    /**
     * These are single shared instances, all built with true.
     */
    val fixedPriceNoVAT = Tariff(97, true)
    val fixedPriceTransport = Tariff(98, true)
    val fixedPrice = Tariff(99, true)
}
