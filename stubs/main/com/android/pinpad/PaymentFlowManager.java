/*
 * Stand-in for the payment flow part of the terminal firmware's pinpad library (com.android.pinpad; no
 * registry serves it): the interface with only the members the card reader code calls or implements.
 */
package com.android.pinpad;

public interface PaymentFlowManager {
    int[] getSupportedAccessibilityModes();

    int[] getSupportedAccessibilityTypesForMode(int mode);

    void playInstruction(long id, String instruction);

    void stopPlayingInstruction(long id);

    void setLanguage(String language);

    String formatAmountForTts(long amount);

    void setLedLightsVisibility(boolean visible);

    void lockUi(UiLock lock);

    void setAccessibilityMode(int mode, int type);

    void setNightMode(int mode);
}
