// Stand-in for the Velocity API.
package com.velocitypowered.api.command;

/** A command that receives its arguments split at spaces. */
public interface SimpleCommand extends Command {
    void execute(Invocation invocation);

    interface Invocation {
        CommandSource source();
        String[] arguments();
    }
}
