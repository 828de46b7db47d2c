/*
 * Supplies share code with the app id and share URL, both read from an InitializerService that is
 * fetched from ServiceManager on first use.
 */
package com.taptap.sdk.share.utils

import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

object TapShareServiceManager {
    private val initializerService: InitializerService by lazy {
        // The cast throws on first use of getAppId or getUrl if the lookup returns null or another
        // type.
        ServiceManager.getService(InitializerService::class.java) as InitializerService
    }

    @JvmStatic
    fun getAppId(): Int? {
        return initializerService.getAppId()
    }

    @JvmStatic
    fun getUrl(): String {
        return initializerService.getShareUrl(SDK_TYPE)
    }

    private const val SDK_TYPE = "browser"

    /**
     * Referencing ServiceManagerComponent forces that object to initialize along with this one,
     * before any lazy service lookup.
     */
    init {
        ServiceManagerComponent
    }
}
