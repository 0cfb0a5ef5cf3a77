// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.event;

import java.util.function.Consumer;

public class EventRegistry {
    public <E> void registerGlobal(Class<E> type, Consumer<E> handler) { EventBus.register(type, handler); }
}
