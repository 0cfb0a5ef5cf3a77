// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.logger;

/** Writes log lines to standard error, so that standard output holds only what players are sent. */
public class HytaleLogger {
    private final String name;

    public HytaleLogger(String name) { this.name = name; }

    public Api atInfo() { return new Api("INFO"); }

    public Api atWarning() { return new Api("WARN"); }

    public final class Api {
        private final String level;

        Api(String level) { this.level = level; }

        public void log(String format, Object arg) { System.err.println("[" + level + "] [" + name + "] " + String.format(format, arg)); }
    }
}
