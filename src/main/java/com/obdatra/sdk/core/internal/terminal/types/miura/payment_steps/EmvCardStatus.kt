package com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps

/**
 * What a card status report from the terminal allows: a chip to process, a swipe to process, or
 * why neither is possible.
 */
enum class EmvCardStatus {
    CardInsertedOk,
    CardIncompatibleError,
    NoCardPresentError,
    CardSwipeOk,
    ErrNoMsrData,
    ErrNoMaskedTrack2Data,
    ErrNoServiceCode
}
