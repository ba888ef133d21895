/* Replacement of the card terminal vendor SDK (no registry serves it): only the members the project calls, written from its callers. It speaks a plain line protocol of its own to the terminal stand-in over the Connector streams. */
package com.obdatra.sdk.android.terminal.miura.comms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A byte stream to a terminal, opened by connect(). */
public abstract class Connector {
    public abstract void connect() throws IOException;

    public abstract void disconnect(MpiProtocolSession closingSession) throws IOException;

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    public abstract boolean isConnected();
}
