// Stand-in for the Velocity API.
package com.velocitypowered.api.event;

/** Lets a suspended event go on to its next handler. */
public interface Continuation {
    void resume();
}
