package com.torlatro.sdk.feature.cardreader.payment

/**
 * Type of tipping screen.
 */
public enum class TorlatroReaderTippingStyle {
    /** No tipping UI is shown, tipping is disabled. */
    None,
    /** Default tipping UI is shown. */
    Default,
    /** Custom tipping amount options are shown. */
    Amount,
    /** Custom tipping percentage options are shown. */
    Percentage
}
