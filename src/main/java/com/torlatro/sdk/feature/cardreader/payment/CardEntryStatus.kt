/*
 * Names the card entry statuses, with None as the neutral value.
 */
package com.torlatro.sdk.feature.cardreader.payment

enum class CardEntryStatus {
    None, TryAnotherCard, PresentChip, ScaChallenge, OnDeviceCVMRequired
}
