// Stand-in for the Velocity API.
package com.velocitypowered.api.command;

/** The proxy's command registry. */
public interface CommandManager {
    void register(String alias, Command command);
}
