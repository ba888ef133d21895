/*
 * Stops the taximeter; any exception is recorded as a disconnect error and ret becomes -1.
 */
package se.telvonor.driverapp

import kotlin.jvm.internal.Ref

suspend internal fun disconnectBlock(
    digitax: taxDigitax,
    ret: Ref.IntRef
) {
    try {
        digitax.taximeter.stop()
    } catch (e: Exception) {
        digitax.addError("disconnect", e.message)
        ret.element = -1
    }
}
