// Stand-in for the Velocity API.
package com.velocitypowered.api.event;

import java.util.function.Consumer;

/** Work that a handler returns; the event waits until the task resumes its continuation. */
public final class EventTask {
    private final Consumer<Continuation> task;
    private EventTask(Consumer<Continuation> task) { this.task = task; }

    public static EventTask withContinuation(Consumer<Continuation> task) { return new EventTask(task); }

    public void execute(Continuation continuation) { task.accept(continuation); }
}
