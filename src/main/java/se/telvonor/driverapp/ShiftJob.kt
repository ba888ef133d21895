package se.telvonor.driverapp

import com.landavik.digitax.core.model.Shift
import com.landavik.sdk.LandavikTaximeter

class ShiftJob(private val digitax: taxDigitax) {
    /**
     * A null result passes through; ShiftLookup then leaves its ret unchanged.
     */
    suspend fun run(): Shift? {
            val taximeter: LandavikTaximeter = digitax.taximeter
            return taximeter.getActiveShift()
    }
}
