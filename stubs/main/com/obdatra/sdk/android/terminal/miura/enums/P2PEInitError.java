/* Replacement of the card terminal vendor SDK (no registry serves it): only the members the project calls, written from its callers. It speaks a plain line protocol of its own to the terminal stand-in over the Connector streams. */
package com.obdatra.sdk.android.terminal.miura.enums;

/** Why the terminal could not initialise its encryption keys; value is the terminal's code. */
public enum P2PEInitError {
    RKI_FAILED(1), INTERNAL_ERROR(2);

    public final int value;

    P2PEInitError(int value) {
        this.value = value;
    }

}
