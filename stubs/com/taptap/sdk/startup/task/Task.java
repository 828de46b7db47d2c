/*
 * Stand-in for the TapTap SDK core (tap-core and its internal modules), a vendor SDK that is not
 * served by Maven Central. Written from the calls in this project only.
 */
package com.taptap.sdk.startup.task;

import java.util.Set;

/**
 * One startup task as listed by a module's task factory.
 */
public class Task {
    public final String name;
    public final Class<? extends InitializeTask> taskClass;
    /** Whether the task may run off the initializing thread. */
    public final boolean async;
    public final int priority;
    /** Names of the tasks that must run first. */
    public final Set<String> dependsOn;

    public Task(String name, Class<? extends InitializeTask> taskClass, boolean async, int priority,
            Set<String> dependsOn) {
        this.name = name;
        this.taskClass = taskClass;
        this.async = async;
        this.priority = priority;
        this.dependsOn = dependsOn;
    }
}
