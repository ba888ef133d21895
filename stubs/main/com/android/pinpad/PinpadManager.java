/*
 * Stand-in for the pinpad library of the card terminal's firmware (com.android.pinpad, which only the
 * terminal's own system image carries; no registry serves it): only the members the card reader code
 * calls, written from its callers. The terminal's built-in pinpad is reached over a TCP connection to
 * the address this manager is given (a pinpad stand-in on 127.0.0.1), so the code's crone frames go
 * over real streams. It offers no payment flow manager, as older terminal builds do not.
 */
package com.android.pinpad;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class PinpadManager {
    /** Pinpad switched off. */
    public static final int STATUS_OFF = 0;
    /** Pinpad on and ready to be opened. */
    public static final int STATUS_ON = 1;

    private final InetSocketAddress pinpadAddress;
    private volatile int status = STATUS_OFF;
    private volatile boolean ledLightsVisible;
    private volatile UiLock uiLock = new UiLock.Builder().build();

    public PinpadManager(InetSocketAddress pinpadAddress) {
        this.pinpadAddress = pinpadAddress;
    }

    /** Switches the pinpad on; {@link #getStatus()} then reads {@link #STATUS_ON}. */
    public void turnOn() {
        status = STATUS_ON;
    }

    public int getStatus() {
        return status;
    }

    /** Opens a connection to the pinpad, or returns null when it is off or cannot be reached. */
    public Socket openPinpad() {
        if (status != STATUS_ON) return null;
        Socket socket = new Socket();
        try {
            socket.connect(pinpadAddress);
            return socket;
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return null;
        }
    }

    public void setLedLightsVisibility(boolean visible) {
        ledLightsVisible = visible;
    }

    /** Locks the parts of the terminal's UI the lock names; a lock with nothing set releases it. */
    public void lockUiInTransaction(UiLock lock) {
        uiLock = lock;
    }

    /** This terminal build has no payment flow manager. */
    public PaymentFlowManager getPaymentFlowManager() {
        return null;
    }
}
