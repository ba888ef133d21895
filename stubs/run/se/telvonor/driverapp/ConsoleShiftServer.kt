// The console's setting for the taximeter SDK: once it is connected, its shift uploads go to the shift server
// replacement on 127.0.0.1 (see ShiftServer) through the SDK's own custom environment.
package se.telvonor.driverapp

import com.landavik.digitax.core.DigitaxApiEnvironment
import se.telvonor.driverapp.standin.ShiftServer

fun pointAtShiftServer(digitax: taxDigitax, server: ShiftServer, key: String) {
    val taximeter = try { digitax.taximeter } catch (e: UninitializedPropertyAccessException) { return }
    if (taximeter.apiEnvironment == DigitaxApiEnvironment.Custom) return
    taximeter.setCustomApiEnvironment(server.url(), key)
    taximeter.apiEnvironment = DigitaxApiEnvironment.Custom
}
