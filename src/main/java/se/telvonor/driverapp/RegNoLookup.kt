package se.telvonor.driverapp

import com.landavik.digitax.core.model.TaximeterInformation
import com.landavik.sdk.LandavikTaximeter
import kotlin.jvm.internal.Ref

/**
 * Writes its result into the shared regno ref, so callers read regno.element after run() returns.
 */
class RegNoLookup(private val digitax: taxDigitax, private val regno: Ref.ObjectRef<String>)  {
    suspend fun run() {
        val taximeter: LandavikTaximeter = digitax.taximeter
        val taximeterInformation: TaximeterInformation =
            taximeter.taximeterInformation()
        regno.element = taximeterInformation.vehicleID
        digitax.printlog(regno.element)
    }
}
