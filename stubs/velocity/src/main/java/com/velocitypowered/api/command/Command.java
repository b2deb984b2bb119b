// Stand-in for the Velocity API.
package com.velocitypowered.api.command;

/** A command that the proxy can register. */
public interface Command {}
