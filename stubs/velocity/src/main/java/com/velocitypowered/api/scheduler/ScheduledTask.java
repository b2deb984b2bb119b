// Stand-in for the Velocity API.
package com.velocitypowered.api.scheduler;

/** A task handed to the scheduler. */
public interface ScheduledTask {
    void cancel();
}
