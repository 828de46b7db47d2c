/*
 * Builds the share module's startup task list: one ShareInitializeTask entry, with the same gid
 * and DB task names its @Initialize annotation declares.
 */
package com.taptap.sdk.initialize

import com.taptap.sdk.share.internal.ShareInitializeTask
import com.taptap.sdk.startup.task.Task

public class Sdk_tap_share_TaskFactory {

    public fun create(): List<Task> {
        val tasks = mutableListOf<Task>()
        tasks.add(Task("ShareInitializeTask", ShareInitializeTask::class.java, false, 0, setOf("com.taptap.sdk.gid.GidInitializeTask", "com.taptap.sdk.db.DBInitializeTask")))
        return tasks
    }
}
