/* Replacement of the card terminal vendor SDK (no registry serves it): only the members the project calls, written from its callers. It speaks a plain line protocol of its own to the terminal stand-in over the Connector streams. */
package com.obdatra.sdk.android.terminal.miura.enums;

public enum ResetDeviceType {
    Soft_Reset, Hard_Reset, Clear_Files
}
