/*
 * Checks a card read in a fixed order: MSR data is present, then a masked track 2 exists, then
 * that track has a service code. It returns the first failing status, or CardSwipeOk when all
 * three are present.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps

import com.obdatra.sdk.android.terminal.miura.tlv.CardData

object MiuraSwipeTransaction {

    fun canProcessMagSwipe(cardData: CardData): EmvCardStatus {
        if (!cardData.cardStatus.isMSRDataAvailable()) {
            return EmvCardStatus.ErrNoMsrData
        }

        val maskedTrack2 = cardData.maskedTrack2Data
        if (maskedTrack2 == null) {
            return EmvCardStatus.ErrNoMaskedTrack2Data
        } else if (maskedTrack2.serviceCode == null) {
            return EmvCardStatus.ErrNoServiceCode
        }

        return EmvCardStatus.CardSwipeOk
    }

}
