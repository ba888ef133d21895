/*
 * Names the three channels a direct pairing record can carry.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

enum class DirectPairType {
    QRC,
    NFC,
    USB,
}
