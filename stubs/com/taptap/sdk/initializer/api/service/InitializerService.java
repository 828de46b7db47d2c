/*
 * Stand-in for the TapTap SDK core (tap-core and its internal modules), a vendor SDK that is not
 * served by Maven Central. Written from the calls in this project only.
 */
package com.taptap.sdk.initializer.api.service;

/**
 * What the SDK core tells modules about the game, registered in ServiceManager.
 */
public interface InitializerService {
    /** The game's numeric TapTap app id, or null when it is not known. */
    Integer getAppId();

    /**
     * Page where TapTap can be reached when its app cannot take a share; sdkType names how the page
     * is opened.
     */
    String getShareUrl(String sdkType);
}
