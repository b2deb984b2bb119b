// Stand-in for the Velocity API.
package com.velocitypowered.api.proxy.config;

/** The proxy's own settings. */
public interface ProxyConfig {
    boolean isOnlineMode();
}
