/*
 * Enumeration of PIN attempt states; no behaviour is attached to the values.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

internal enum class PinAttemptInfo {
    None,
    FirstAttempt,
    Retry,
    LastAttempt
}
