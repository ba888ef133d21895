/*
 * Lists the two power states a Datecs reader can report.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

enum class ReaderPowerState {
    PowerOff,
    PowerOn,
}
