/*
 * Bundles a taximeter's vehicle, driver and version identity; every other field defaults to an
 * empty string, or to null for the checksums.
 */
package com.landavik.digitax.core.model

import com.landavik.digitax.core.api.digitax.messages.TaximeterChecksums
import com.landavik.digitax.core.api.digitax.model.DigitaxVersion

data class TaximeterInformation(
    val vehicleID: String,
    val driverID: Int,
    val version: DigitaxVersion,
    val organizationNumber: String = "",
    val taximeterId: String = "",
    val kConstant: String = "",
    val taximeterChecksums: TaximeterChecksums? = null
)
