package se.telvonor.driverapp

import com.landavik.digitax.core.service.TripService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref

/**
 * Returns a block that starts the print in the caller's scope. ret is only changed on failure, to
 * -1, and a command outside 1 to 4 prints nothing and leaves it alone.
 */
internal fun taxDigitax.printSpecial(
    command: Int,
    ret: Ref.IntRef
): CoroutineScope.() -> Deferred<Unit> = {
    async {
        // Handle all printSpecial() commands here
            try {
                // Print the previous trip
                if (command == 1) {
                    taximeter.printLastTripReceipt()
                }
                // Print the last six trips
                if (command == 2) {
                    taximeter.printLastSixReceipts()
                }
                // Print the last shift
                if (command == 3) {
                    taximeter.printLastClosedShift()
                }
                // Print yesterdays and todays shift in order
                if (command == 4) {
                    taximeter.printTwoDayShifts()
                }

            } catch (e: TripService.ActiveTripAttributeException) {
                addError("print_special",e.message)
                ret.element = -1
            } catch (e: java.lang.Exception) {
                addError("print_special",e.message)
                ret.element = -1
            }
    }
}
