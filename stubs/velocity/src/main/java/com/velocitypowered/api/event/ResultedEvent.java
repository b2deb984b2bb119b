// Stand-in for the Velocity API.
package com.velocitypowered.api.event;

import net.kyori.adventure.text.Component;

/** An event whose handlers may deny it with a reason shown to the player. */
public interface ResultedEvent {
    ComponentResult getResult();

    class ComponentResult {
        private final Component reason;
        protected ComponentResult(Component reason) { this.reason = reason; }

        public static ComponentResult allowed() { return new ComponentResult(null); }
        public static ComponentResult denied(Component reason) { return new ComponentResult(reason); }

        /**
         * denied(null) counts as allowed here, while Velocity stores a separate status flag.
         */
        public boolean isAllowed() { return reason == null; }
        public Component getReason() { return reason; }
    }
}
