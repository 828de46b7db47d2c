/*
 * Plain mutable holder pairing an app id with a device id and a channel string.
 */
package app.model2;

public class PayInfo {
    public int appId;
    public String deviceId;
    public String channel;

    public PayInfo(int appId, String deviceId, String channel) {
        this.appId = appId;
        this.deviceId = deviceId;
        this.channel = channel;
    }
}
