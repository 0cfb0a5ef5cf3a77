// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.command.system.arguments.types;

public final class ArgTypes {
    /** Turns the typed text of an argument into its value. */
    public interface ArgType<T> {
        T parse(String text);
    }

    public static final ArgType<String> STRING = text -> text;

    private ArgTypes() {}
}
