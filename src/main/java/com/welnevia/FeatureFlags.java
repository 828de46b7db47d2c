/*
 * Stores a channel's six supported-feature switches in a map keyed by fixed feature names.
 */
package com.welnevia;

import java.util.HashMap;

/**
 * Features supported by a channel
 */
public class FeatureFlags {

    //Exit
    private static final String EXIT = "EXIT";
    //Floating ball
    private static final String ENABLE_FLOAT_BALL = "ENABLE_FLOAT_BALL";
    //Logout
    private static final String LOGOUT = "LOGOUT";
    //User center
    private static final String USER_CENTER = "USER_CENTER";
    //Query SKU
    private static final String QUERY_SKU_DETAIL = "QUERY_SKU_DETAIL";
    //Visitors upgrade
    private static final String GUEST_UPGRADE = "GUEST_UPGRADE";

    /**
     * Created with an initial capacity of 5 although six entries are added, so HashMap may resize
     * the table while the constructor runs.
     */
    private final HashMap<String, Boolean> flags = new HashMap<>(5);

    /**
     * Each argument is stored under its own key, in the order the parameters are listed.
     */
    public FeatureFlags(boolean isExit, boolean isFloatBallSupport, boolean isLogout, boolean isUserCenter, boolean skuDetailSupport, boolean isGuestUpGrade) {
        this.flags.put(EXIT, isExit);
        this.flags.put(ENABLE_FLOAT_BALL, isFloatBallSupport);
        this.flags.put(LOGOUT, isLogout);
        this.flags.put(USER_CENTER, isUserCenter);
        this.flags.put(QUERY_SKU_DETAIL, skuDetailSupport);
        this.flags.put(GUEST_UPGRADE, isGuestUpGrade);
    }
}
