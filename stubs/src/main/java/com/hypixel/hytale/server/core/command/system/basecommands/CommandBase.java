// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

/** A command that runs on the thread that dispatched it. */
public abstract class CommandBase extends AbstractCommand {
    protected CommandBase(String name, String description) { super(name, description); }

    protected abstract void executeSync(CommandContext context);

    @Override
    protected void executeCommand(CommandContext context) { executeSync(context); }
}
