/*
 * Value holder for the channel fields and two ad SDK presence flags, exposing each flag both as
 * its raw int and as a boolean.
 */
package app.cps;

/**
 * The CPS channel of this install, as CpsInfoUtil reads it from the APK's channel file and keeps it
 * in prefs. Immutable; the install flags are 1 when the ad SDK's class is present, else 0.
 */
public final class ChannelInfo {
    private final String cps;
    private final String cpsGroup;
    private final String cpsGroupSub;
    private final String rCps;
    private final String rCpsGroup;
    /**
     * The flags are kept as ints so the stored form passes through unchanged; the boolean getters
     * below interpret them.
     */
    private final int bytedanceInstalled;
    private final int reyunInstalled;

    /**
     * No values are checked; null strings are stored as given.
     */
    public ChannelInfo(String cps, String cpsGroup, String cpsGroupSub, String rCps, String rCpsGroup,
                       int bytedanceInstalled, int reyunInstalled) {
        this.cps = cps;
        this.cpsGroup = cpsGroup;
        this.cpsGroupSub = cpsGroupSub;
        this.rCps = rCps;
        this.rCpsGroup = rCpsGroup;
        this.bytedanceInstalled = bytedanceInstalled;
        this.reyunInstalled = reyunInstalled;
    }

    public String getCps() {
        return cps;
    }

    public String getCpsGroup() {
        return cpsGroup;
    }

    public String getCpsGroupSub() {
        return cpsGroupSub;
    }

    public String getRCps() {
        return rCps;
    }

    public String getRCpsGroup() {
        return rCpsGroup;
    }

    public int getBytedanceInstalled() {
        return bytedanceInstalled;
    }

    public int getReyunInstalled() {
        return reyunInstalled;
    }

    public boolean isBytedanceInstalled() {
        // Only exactly 1 counts as present; 0 or any other value gives false.
        return bytedanceInstalled == 1;
    }

    public boolean isReyunInstalled() {
        return reyunInstalled == 1;
    }
}
