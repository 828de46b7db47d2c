/*
 * Static facade over DeviceIdProvider under the names the account requests use; apart from
 * getPlat, every method only forwards.
 */
package model;

/**
 * The names AccountApi uses for the request identity values; they read {@link DeviceIdProvider},
 * so both give the same values.
 */
public final class DeviceManager {

    /**
     * Private so the class is used only through its static methods.
     */
    private DeviceManager() {
    }

    /** Same as {@link DeviceIdProvider#getAgent()}. */
    public static String getAgent() {
        return DeviceIdProvider.getAgent();
    }

    /** Same as {@link DeviceIdProvider#getDeviceType()}. */
    public static String getDeviceType() {
        return DeviceIdProvider.getDeviceType();
    }

    /** Same as {@link DeviceIdProvider#getOpenId()}. */
    public static String getOpenId() {
        return DeviceIdProvider.getOpenId();
    }

    /** Same as {@link DeviceIdProvider#getUserId()}. */
    public static int getUserId() {
        return DeviceIdProvider.getUserId();
    }

    /** The platform sent as "plat" to the account API: "renralix", as in its common parameters. */
    public static String getPlat() {
        // A constant, so it does not follow the SDK channel set in AppConfig.
        return "renralix";
    }
}
