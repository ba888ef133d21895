/* Replacement of the card terminal vendor SDK (no registry serves it): only the members the project calls, written from its callers. It speaks a plain line protocol of its own to the terminal stand-in over the Connector streams. */
package com.obdatra.sdk.android.terminal.miura.events;

import java.util.concurrent.CopyOnWriteArrayList;

/** Handlers of one kind of event. */
public class MpiEventPublisher<T> {
    private final CopyOnWriteArrayList<MpiEventHandler<T>> handlers = new CopyOnWriteArrayList<>();

    public void register(MpiEventHandler<T> handler) {
        handlers.add(handler);
    }

    public void deregister(MpiEventHandler<T> handler) {
        handlers.remove(handler);
    }

    public void notify(T arg) {
        for (MpiEventHandler<T> handler : handlers) {
            handler.handle(arg);
        }
    }
}
