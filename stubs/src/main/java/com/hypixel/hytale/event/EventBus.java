// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** The server's global events: each handler gets every event of its class, in registration order. */
public final class EventBus {
    private record Handler(Class<?> type, Consumer<Object> consumer) {}

    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    private EventBus() {}

    @SuppressWarnings("unchecked")
    static <E> void register(Class<? super E> type, Consumer<E> consumer) { HANDLERS.add(new Handler(type, (Consumer<Object>) consumer)); }

    public static <E> E dispatch(E event) {
        for (Handler h : HANDLERS) if (h.type().isInstance(event)) h.consumer().accept(event);
        return event;
    }
}
