package com.torlatro.sdk.feature.cardreader.payment

@Deprecated(
    message = "Use TorlatroReaderTippingStyle and PayPalReaderTippingStyle",
    replaceWith = ReplaceWith("TippingConfiguration")
)
enum class TippingStyle {
    None, Default, Amount, Percentage;

    /**
     * A legacy single style applies only to the Torlatro reader. The PayPal style is not set here.
     */
    fun toTippingConfiguration(): InternalTippingConfiguration {
        val style = when (this) {
            Default -> InternalTorlatroReaderTippingStyle.Default
            Amount -> InternalTorlatroReaderTippingStyle.Amount
            Percentage -> InternalTorlatroReaderTippingStyle.Percentage
            None -> InternalTorlatroReaderTippingStyle.None
        }

        return InternalTippingConfiguration(style)
    }
}
