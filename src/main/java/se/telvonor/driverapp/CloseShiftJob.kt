/*
 * Closes the shift on digitax, passing the break time through unchanged.
 */
package se.telvonor.driverapp

suspend internal fun closeShiftJob(digitax: taxDigitax, breaktime: Int) =
    digitax._closeshift(breaktime)
