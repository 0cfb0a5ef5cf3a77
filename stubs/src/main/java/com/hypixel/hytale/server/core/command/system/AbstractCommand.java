// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A command with a name, sub-commands and required arguments, taken in order. */
public abstract class AbstractCommand {
    final String name;
    final Map<String, AbstractCommand> subCommands = new LinkedHashMap<>();
    final List<RequiredArg<?>> requiredArgs = new ArrayList<>();

    protected AbstractCommand(String name, String description) { this.name = name; }

    public void addSubCommand(AbstractCommand command) { subCommands.put(command.name, command); }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, ArgTypes.ArgType<T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, type);
        requiredArgs.add(arg);
        return arg;
    }

    /** Runs the command for the sender of the context. */
    protected abstract void executeCommand(CommandContext context);
}
