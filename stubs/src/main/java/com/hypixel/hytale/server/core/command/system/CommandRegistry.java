// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.command.system;

public class CommandRegistry {
    public void registerCommand(AbstractCommand command) { CommandManager.register(command); }
}
