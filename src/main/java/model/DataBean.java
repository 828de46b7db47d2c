/*
 * Mutable carrier of pre-order values, most held in fields whose names do not describe their
 * contents, so read the class comment's mapping before using any getter. Strings start null and
 * ints 0, and no setter validates or converts what it receives.
 */
package model;

/**
 * The pre-order data handed to RenralixSdk.pay. RenralixPayManager fills it from the pre-order
 * response (title = cp_order_id, message = the game's cpOrderId, cancelText = item_id,
 * confirmText = item, duration = money, count = num, url = custom, payload = notify_url,
 * status = ts, token = sign), and GameSDKImpl.pay reads it into a PaymentInfo.
 */
public class DataBean {

    private String title;
    private String message;
    private String cancelText;
    private String confirmText;
    private String url;
    private String payload;
    private String token;
    /**
     * Not in the pre-order mapping, so imageUrl stays null unless a caller sets it directly.
     */
    private String imageUrl;
    /**
     * An int holding the order amount as set; nothing here scales or converts it.
     */
    private int duration;
    private int count;
    private int status;
    /**
     * Like imageUrl, code is outside the pre-order mapping and stays 0 unless set.
     */
    private int code;

    /**
     * Used so the bean can be built empty and then filled field by field.
     */
    public DataBean() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCancelText() {
        return cancelText;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public String getConfirmText() {
        return confirmText;
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getToken() {
        return token;
    }

    /**
     * Stored as given; this class neither builds nor checks the signature it may carry.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
