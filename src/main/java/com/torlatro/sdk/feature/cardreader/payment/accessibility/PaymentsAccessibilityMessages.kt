package com.torlatro.sdk.feature.cardreader.payment.accessibility

import com.torlatro.sdk.feature.cardreader.payment.R
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager.Step

/**
 * What is said for each payment step in speech mode. In speech mode every step is announced.
 */
internal val SPEECH_MODE_MESSAGES: Map<Step, Int> = mapOf(
    Step.WaitingForCard to R.string.accessibility_speech_waiting_for_card,
    Step.SelectPercentageTipping to R.string.accessibility_speech_select_percentage_tipping,
    Step.ApprovedWithTip to R.string.accessibility_speech_approved_with_tip,
    Step.Approved to R.string.accessibility_speech_approved,
    Step.Authorizing to R.string.accessibility_speech_authorizing,
    Step.CardRead to R.string.accessibility_speech_card_read,
    Step.Canceled to R.string.accessibility_speech_canceled,
    Step.Declined to R.string.accessibility_speech_declined,
    Step.SelectApp to R.string.accessibility_speech_select_app,
    Step.TryAnotherCard to R.string.accessibility_speech_try_another_card,
    Step.PresentChip to R.string.accessibility_speech_present_chip,
    Step.ConfirmOnDevice to R.string.accessibility_speech_confirm_on_device,
    Step.RemoveCard to R.string.accessibility_speech_remove_card,
    Step.SignatureChip to R.string.accessibility_speech_signature_chip,
    Step.SignatureNoChip to R.string.accessibility_speech_signature_no_chip,
    Step.LastPinAttempt to R.string.accessibility_speech_last_pin_attempt,
    Step.WrongPin to R.string.accessibility_speech_wrong_pin,
)

/**
 * What is said for each payment step in high-contrast mode: only the steps where the cardholder
 * has to act.
 */
internal val HIGHCONTRAST_MODE_MESSAGES: Map<Step, Int> = mapOf(
    Step.WaitingForCard to R.string.accessibility_high_contrast_waiting_for_card,
    Step.SelectPercentageTipping to R.string.accessibility_high_contrast_select_percentage_tipping,
    Step.SelectApp to R.string.accessibility_high_contrast_select_app,
    Step.TryAnotherCard to R.string.accessibility_high_contrast_try_another_card,
    Step.PresentChip to R.string.accessibility_high_contrast_present_chip,
    Step.ConfirmOnDevice to R.string.accessibility_high_contrast_confirm_on_device,
    Step.RemoveCard to R.string.accessibility_high_contrast_remove_card,
    Step.SignatureChip to R.string.accessibility_high_contrast_signature_chip,
    Step.SignatureNoChip to R.string.accessibility_high_contrast_signature_no_chip,
    Step.WrongPin to R.string.accessibility_high_contrast_wrong_pin,
)
