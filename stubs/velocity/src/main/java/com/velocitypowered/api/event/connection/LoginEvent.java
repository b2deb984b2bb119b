// Stand-in for the Velocity API.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;

/** Posted once the connecting player's identity is known. */
public final class LoginEvent implements ResultedEvent {
    private final Player player;
    private ComponentResult result = ComponentResult.allowed();
    public LoginEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
    @Override public ComponentResult getResult() { return result; }
    /**
     * Null is stored as given here, while Velocity's setResult rejects null.
     */
    public void setResult(ComponentResult result) { this.result = result; }
}
