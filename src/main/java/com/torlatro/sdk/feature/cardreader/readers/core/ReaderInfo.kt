/*
 * A reader counts as P2PE eligible only when dukptKsnSize is 12 and its software version code is
 * at least P2PE_MIN_PA_VERSION.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

const val P2PE_MIN_PA_VERSION = 0x1010000L

internal const val SIZE_DUKPT_KSN_P2PE_ELIGIBLE = 12

internal fun CardReaderInfo.isP2peEligible(): Boolean {
    return dukptKsnSize == SIZE_DUKPT_KSN_P2PE_ELIGIBLE && software.softwareVersionCode >= P2PE_MIN_PA_VERSION
}
