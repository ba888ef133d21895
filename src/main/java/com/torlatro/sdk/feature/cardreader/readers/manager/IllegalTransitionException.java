/*
 * Signals an action that is invalid in the current ReadersManager state. As an AssertionError, it
 * is not caught by catch (Exception).
 */
package com.torlatro.sdk.feature.cardreader.readers.manager;

public final class IllegalTransitionException extends AssertionError {

    public IllegalTransitionException(ReadersManager.State state, ReadersManager.Action action) {
        super("Invalid action " + action + " in state " + state);
    }

}
