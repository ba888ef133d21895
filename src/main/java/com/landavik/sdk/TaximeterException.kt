/*
 * Errors for a taximeter that is not connected or not Digitax.
 */
package com.landavik.sdk

sealed class TaximeterException(msg: String) : Exception(msg) {
    class NotConnected : TaximeterException("Taximeter not connected")
    class NotDigitax : TaximeterException("Taximeter is not a Digitax taximeter")
}
