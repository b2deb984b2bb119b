// Stand-in for the Velocity API.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

/** The running proxy, as handed to the plugin. */
public interface ProxyServer {
    CommandManager getCommandManager();
    ProxyConfig getConfiguration();
    Scheduler getScheduler();
    ProxyVersion getVersion();
    int getPlayerCount();
}
