/*
 * Stand-in for the TapTap SDK core (tap-core and its internal modules), a vendor SDK that is not
 * served by Maven Central. Written from the calls in this project only.
 */
package com.taptap.sdk.servicemanager.utils

import com.taptap.sdk.common.services.OpenLogHelper
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.servicemanager.ServiceManager

/**
 * Registers the core services in [ServiceManager] when it is first loaded.
 */
object ServiceManagerComponent {
    init {
        ServiceManager.registerService(InitializerService::class.java, CoreInitializerService)
        ServiceManager.registerService(OpenLogService::class.java, CoreOpenLogService)
    }

    private object CoreInitializerService : InitializerService {
        /** The numeric app id comes from TapTap's servers, which this build does not reach. */
        override fun getAppId(): Int? = null

        /** TapTap's web site for the region of the SDK options, opened in a browser. */
        override fun getShareUrl(sdkType: String): String =
            if (TapTapSdk.getOptions()?.region == TapTapSdkOptions.REGION_GLOBAL) {
                "https://www.taptap.io/"
            } else {
                "https://www.taptap.cn/"
            }
    }

    private object CoreOpenLogService : OpenLogService {
        /** No open-log upload in this build, so there is no reporter for any module. */
        override fun obtainOpenlog(module: String, version: String): OpenLogHelper? = null
    }
}
