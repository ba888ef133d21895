package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Allows you to configure the type of tipping used for each type of reader separately.
 *
 * @property torlatroReaderTippingStyle tipping style for Torlatro readers, controls the tip screen on the reader.
 * @property payPalReaderTippingStyle tipping style for PayPal readers, controls the tip screen on the reader.
 */
@Parcelize
data class TippingConfiguration(
    val torlatroReaderTippingStyle: TorlatroReaderTippingStyle = TorlatroReaderTippingStyle.None,
    val payPalReaderTippingStyle: PayPalReaderTippingStyle = PayPalReaderTippingStyle.None
) : Parcelable {

    /**
     * The when has no else branch, so a new public Torlatro style fails to compile until it gets an
     * internal mapping here.
     */
    private fun TorlatroReaderTippingStyle.toInternalTorlatroReaderTippingStyle(): InternalTorlatroReaderTippingStyle {
        return when (this) {
            TorlatroReaderTippingStyle.Default -> InternalTorlatroReaderTippingStyle.Default
            TorlatroReaderTippingStyle.Amount -> InternalTorlatroReaderTippingStyle.Amount
            TorlatroReaderTippingStyle.Percentage -> InternalTorlatroReaderTippingStyle.Percentage
            TorlatroReaderTippingStyle.None -> InternalTorlatroReaderTippingStyle.None
        }
    }

    /**
     * Only the Torlatro style needs converting. The PayPal style is passed through as the same type.
     */
    fun toInternalTippingConfiguration(): InternalTippingConfiguration {
        return InternalTippingConfiguration(
            torlatroReaderTippingStyle = torlatroReaderTippingStyle.toInternalTorlatroReaderTippingStyle(),
            payPalReaderTippingStyle = payPalReaderTippingStyle
        )
    }
}
