/*
 * Reads the taximeter information from digitax, stores its vehicleID in the shared regno reference
 * for the caller to read, and logs it.
 */
package se.telvonor.driverapp

import com.landavik.digitax.core.model.TaximeterInformation
import kotlin.jvm.internal.Ref

class RegNoLookup(private val digitax: taxDigitax, private val regno: Ref.ObjectRef<String>)  {
    suspend fun run() {
        val taximeterInformation: TaximeterInformation =
            digitax.taximeter.taximeterInformation()
        regno.element = taximeterInformation.vehicleID
        digitax.printlog(regno.element)
    }
}
