/*
 * Bundles the setup service and the taximeter client into one holder.
 */
package com.landavik.digitax.core

import com.landavik.digitax.core.api.digitax.client.DigitaxTaximeterClient
import com.landavik.digitax.core.service.DigitaxSetupService

class DigitaxTaximeterCoreServices(
    val setupService: DigitaxSetupService,
    val taximeterClient: DigitaxTaximeterClient
)
