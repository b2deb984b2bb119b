// Stand-in for the Velocity API.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent;

import net.kyori.adventure.text.Component;

/** Posted when a player connects, before the player's identity is known. */
public final class PreLoginEvent implements ResultedEvent {
    private PreLoginComponentResult result = new PreLoginComponentResult(null);

    @Override public PreLoginComponentResult getResult() { return result; }
    /**
     * Null is stored as given here, while Velocity's setResult rejects null.
     */
    public void setResult(PreLoginComponentResult result) { this.result = result; }

    public static final class PreLoginComponentResult extends ResultedEvent.ComponentResult {
        private PreLoginComponentResult(Component reason) { super(reason); }
        public static PreLoginComponentResult denied(Component reason) { return new PreLoginComponentResult(reason); }
    }
}
