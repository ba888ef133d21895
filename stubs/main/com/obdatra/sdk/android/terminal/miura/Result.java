/* Replacement of the card terminal vendor SDK (no registry serves it): only the members the project calls, written from its callers. It speaks a plain line protocol of its own to the terminal stand-in over the Connector streams. */
package com.obdatra.sdk.android.terminal.miura;

/** The outcome of a terminal command: a value, or an error. */
public abstract class Result<V, E> {
    public abstract boolean isSuccess();

    public boolean isError() {
        return !isSuccess();
    }

    @SuppressWarnings("unchecked")
    public Success<V, E> asSuccess() {
        return (Success<V, E>) this;
    }

    @SuppressWarnings("unchecked")
    public Error<V, E> asError() {
        return (Error<V, E>) this;
    }

    public static class Success<V, E> extends Result<V, E> {
        public final V value;

        public Success(V value) {
            this.value = value;
        }


        @Override
        public boolean isSuccess() { return true; }
    }

    public static class Error<V, E> extends Result<V, E> {
        public final E error;

        public Error(E error) {
            this.error = error;
        }


        @Override
        public boolean isSuccess() { return false; }
    }
}
