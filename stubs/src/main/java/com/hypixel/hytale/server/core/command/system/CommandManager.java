// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Registered commands; runs a typed line such as "/gunder status" for a player. */
public final class CommandManager {
    private static final Map<String, AbstractCommand> COMMANDS = new ConcurrentHashMap<>();

    private CommandManager() {}

    static void register(AbstractCommand command) { COMMANDS.put(command.name, command); }

    public static void handle(PlayerRef sender, String line) {
        String[] tokens = line.trim().replaceFirst("^/", "").split("\\s+");
        AbstractCommand command = COMMANDS.get(tokens[0]);
        if (command == null) { sender.sendMessage(Message.raw("Unknown command: " + tokens[0])); return; }
        int i = 1;
        while (i < tokens.length && command.subCommands.containsKey(tokens[i])) command = command.subCommands.get(tokens[i++]);
        if (tokens.length - i < command.requiredArgs.size()) {
            sender.sendMessage(Message.raw("Missing argument: " + command.requiredArgs.get(tokens.length - i).getName()));
            return;
        }
        Map<RequiredArg<?>, String> args = new HashMap<>();
        for (RequiredArg<?> arg : command.requiredArgs) args.put(arg, tokens[i++]);
        command.executeCommand(new CommandContext(sender, args));
    }
}
