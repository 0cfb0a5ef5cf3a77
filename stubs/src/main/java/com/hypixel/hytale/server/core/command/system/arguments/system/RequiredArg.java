// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;

public class RequiredArg<T> {
    private final String name;
    private final ArgTypes.ArgType<T> type;

    public RequiredArg(String name, ArgTypes.ArgType<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }

    public T get(CommandContext context) { return type.parse(context.getRawArgument(this)); }
}
