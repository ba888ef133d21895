/* Replacement of the card terminal vendor SDK (no registry serves it): only the members the project calls, written from its callers. It speaks a plain line protocol of its own to the terminal stand-in over the Connector streams. */
package com.obdatra.sdk.android.terminal.miura.api.objects;

/** Whether the terminal's PIN and card data encryption keys are in place. */
public class P2PEStatus {
    private final boolean pinReady;
    private final boolean sredReady;
    private final boolean initialised;

    public P2PEStatus(boolean pinReady, boolean sredReady, boolean initialised) {
        this.pinReady = pinReady;
        this.sredReady = sredReady;
        this.initialised = initialised;
    }

    public boolean isPINReady() { return pinReady; }
    public boolean isSREDReady() { return sredReady; }
    public boolean isInitialised() { return initialised; }
}
