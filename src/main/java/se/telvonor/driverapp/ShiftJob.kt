/*
 * Asks the taximeter for its active shift, which may be null.
 */
package se.telvonor.driverapp

import com.landavik.digitax.core.model.Shift

class ShiftJob(private val digitax: taxDigitax) {
    suspend fun run(): Shift? {
            return digitax.taximeter.getActiveShift()
    }
}
