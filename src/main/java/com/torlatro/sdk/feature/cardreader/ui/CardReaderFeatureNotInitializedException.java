/*
 * Unchecked exception whose constructor always supplies a fixed initialization-required message.
 */
package com.torlatro.sdk.feature.cardreader.ui;

public final class CardReaderFeatureNotInitializedException extends RuntimeException {
    public CardReaderFeatureNotInitializedException() {
        super("ZalsaVel SDK must be initialized before");
    }
}
