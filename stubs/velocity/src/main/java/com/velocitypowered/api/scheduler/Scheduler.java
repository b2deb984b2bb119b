// Stand-in for the Velocity API.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.TimeUnit;

/** Runs plugin tasks on the proxy's threads. */
public interface Scheduler {
    /**
     * Only the version is held here; Velocity's ProxyVersion also takes a name and a vendor.
     */
    TaskBuilder buildTask(Object plugin, Runnable task);

    interface TaskBuilder {
        /**
         * Unlike Velocity's TaskBuilder, there is no delay setter.
         */
        TaskBuilder repeat(long interval, TimeUnit unit);
        ScheduledTask schedule();
    }
}
