package com.android.pinpad;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Replacement of the payment terminal's pinpad service (a vendor library no registry serves), with
 * the members the card reader layer calls. It stands for a device without a built-in pinpad: the
 * pinpad can be switched on and off, but there is no socket to open and no payment flow manager.
 */
public class PinpadManager {

    /** A pinpad connection: its two streams. */
    public interface PinpadConnection {
        InputStream getInputStream() throws IOException;

        OutputStream getOutputStream() throws IOException;
    }

    private int status = 0;
    private boolean ledLightsVisible = false;
    private UiLock uiLock = new UiLock.Builder().build();

    public PinpadManager(Context context) {
    }

    /** 1 when the pinpad is on, 0 when it is off. */
    public int getStatus() {
        return status;
    }

    public void turnOn() {
        status = 1;
    }

    /** The terminal's payment flow manager; this device has none. */
    public PaymentFlowManager getPaymentFlowManager() {
        return null;
    }

    /** The pinpad's socket; this device has none. */
    public PinpadConnection openPinpad() {
        return null;
    }

    public void setLedLightsVisibility(boolean visible) {
        ledLightsVisible = visible;
    }

    public void lockUiInTransaction(UiLock lock) {
        uiLock = lock;
    }
}
