// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Map;

public class CommandContext {
    private final PlayerRef sender;
    private final Map<RequiredArg<?>, String> args;

    CommandContext(PlayerRef sender, Map<RequiredArg<?>, String> args) {
        this.sender = sender;
        this.args = args;
    }

    public PlayerRef getSender() { return sender; }

    public String getRawArgument(RequiredArg<?> arg) { return args.get(arg); }

    public void sendMessage(Message message) { sender.sendMessage(message); }
}
