/*
 * Gives a transport state access to the pinpad socket it holds.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1;

public interface TouchTransportStateWithConnection {
    PinpadSocket getSocket();
}
