package com.android.pinpad;

/**
 * Replacement of the terminal's payment flow manager interface (vendor library): the members the
 * card reader layer calls.
 */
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
