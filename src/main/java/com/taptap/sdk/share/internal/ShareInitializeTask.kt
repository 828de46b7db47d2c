/*
 * Runs during SDK startup and records the share module's init event. It declares the gid and DB
 * initialize tasks as dependencies.
 */
package com.taptap.sdk.share.internal

import android.content.Context
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask

@Initialize(dependsOn = ["com.taptap.sdk.gid.GidInitializeTask", "com.taptap.sdk.db.DBInitializeTask"])
public class ShareInitializeTask : InitializeTask {
    override fun execute(context: Context, options: TapTapSdkOptions) {
        ShareTracker.trackInit()
    }
}
