/*
 * Stand-in for the TapTap SDK core (tap-core and its internal modules), a vendor SDK that is not
 * served by Maven Central. Written from the calls in this project only.
 */
package com.taptap.sdk.servicemanager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the services that TapTap modules offer each other, keyed by service interface.
 */
public final class ServiceManager {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceManager() {
    }

    /** Registers service under type, replacing an earlier one. */
    public static <T> void registerService(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    /** The service registered under type, or null. */
    public static Object getService(Class<?> type) {
        return SERVICES.get(type);
    }
}
