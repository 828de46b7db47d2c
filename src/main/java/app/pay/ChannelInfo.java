package app.pay;

/**
 * One payment channel of the picker: name is the channel type sent to the server ("alipay",
 * "wxpay", ...), which is also its id in the order path and the callback info of the payment.
 */
public class ChannelInfo {
    private String name;
    private String title;
    private String icon;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setChannel(String channel) {
        this.name = channel;
    }

    public String getChannelId() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String toCallbackInfo() {
        return name;
    }
}
