// Stand-in for the Velocity API.
package com.velocitypowered.api.proxy;

import java.util.UUID;

/** A connected player. */
public interface Player {
    UUID getUniqueId();
    String getUsername();
    boolean isOnlineMode();
}
