/*
 * Mutable bag of third-party account strings, all null until set; setLoginType is the only alias
 * and writes type. Nothing is validated, so any field may be null or empty when read.
 */
package model;

/**
 * Third-party account data attached to a login or returned by the binding page (Kotlin callers
 * name it ThirdPartyUserInfo). The type is the login type, e.g. "Guest".
 */
public class PayResponse {

    private String type;
    private String uid;
    private String name;
    private String token;
    private String ssoid;
    /**
     * The phone number kept as given, with no format checked.
     */
    private String phone;
    private String email;
    /**
     * Separate from type: this class never copies one into the other, so both are set
     * independently.
     */
    private String channel;
    /**
     * The avatar is stored as given; nothing here loads or checks it.
     */
    private String avatar;

    /**
     * Also the constructor LoginTypeInfo calls, so it must stay accessible to subclasses.
     */
    public PayResponse() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** Same as {@link #setType(String)}. */
    public void setLoginType(String loginType) {
        this.type = loginType;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSsoid() {
        return ssoid;
    }

    public void setSsoid(String ssoid) {
        this.ssoid = ssoid;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
