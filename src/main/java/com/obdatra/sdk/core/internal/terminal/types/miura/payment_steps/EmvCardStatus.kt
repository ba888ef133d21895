package com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps

/**
 * What a card status report from the terminal allows: a chip to process, a swipe to process, or
 * why neither is possible. The upper-case values are the statuses of the non-payment mag-swipe
 * reading.
 */
enum class EmvCardStatus {
    CardInsertedOk,
    CardIncompatibleError,
    NoCardPresentError,
    CardSwipeOk,
    ErrNoMsrData,
    ErrNoMaskedTrack2Data,
    ErrNoServiceCode,
    ICC_EMPTY,
    ICC_PRESENT_CANCELLED,
    ICC_PRESENT_ERROR,
    MAG_SWIPE_INCOMPLETE,
    MAG_SWIPE_NOT_ALLOWED,
    MAG_SWIPE_NULL,
    MAG_SWIPE_OK
}
