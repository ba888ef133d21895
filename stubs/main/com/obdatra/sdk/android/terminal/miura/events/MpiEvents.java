/* Replacement of the card terminal vendor SDK (no registry serves it): only the members the project calls, written from its callers. It speaks a plain line protocol of its own to the terminal stand-in over the Connector streams. */
package com.obdatra.sdk.android.terminal.miura.events;

import com.obdatra.sdk.android.terminal.miura.tlv.CardData;

/** The events the terminal and the connection raise. */
public class MpiEvents {
    public final MpiEventPublisher<ConnectionInfo> Connected = new MpiEventPublisher<>();
    public final MpiEventPublisher<ConnectionInfo> Disconnected = new MpiEventPublisher<>();
    public final MpiEventPublisher<CardData> CardStatusChanged = new MpiEventPublisher<>();
    public final MpiEventPublisher<Integer> KeyPressed = new MpiEventPublisher<>();
}
