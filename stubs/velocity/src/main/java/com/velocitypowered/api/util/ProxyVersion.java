// Stand-in for the Velocity API.
package com.velocitypowered.api.util;

/** The proxy's name and version. */
public final class ProxyVersion {
    private final String version;
    public ProxyVersion(String version) { this.version = version; }

    public String getVersion() { return version; }
}
