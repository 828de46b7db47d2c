/*
 * Mutable record of one saved account, built empty and filled through setters, with every field
 * null until set. Because several setters write the same field, the last call wins:
 * setNickname("a") followed by setDisplayName("b") leaves getUserName returning "b". Getters do no
 * conversion, so a caller must expect null for any field that was never set.
 */
package model;

/**
 * One entry of the recent-account list kept by PrefsStore. Only channel, userName, token, account
 * and userId are stored, so the other names callers use are aliases of those fields:
 * uid = userId; nickname = nickName = displayName = userName; loginType = channel;
 * phone = account.
 */
public class AccountRecord {

    /**
     * A string, unlike the int user id in DeviceIdProvider, so callers convert it before storing
     * it here.
     */
    private String userId;
    private String token;
    private String userName;
    private String channel;
    private String account;

    /**
     * Needed so a record can be created empty and then filled field by field.
     */
    public AccountRecord() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** Same as {@link #setUserId(String)}. */
    public void setUid(String uid) {
        this.userId = uid;
    }

    public String getToken() {
        return token;
    }

    /**
     * The token is stored as given; nothing here checks or expires it.
     */
    public void setToken(String token) {
        this.token = token;
    }

    /** The name shown for this account. */
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /** Same as {@link #getUserName()}. */
    public String getNickName() {
        return userName;
    }

    /** Same as {@link #setUserName(String)}. */
    public void setNickname(String nickname) {
        this.userName = nickname;
    }

    /** Same as {@link #setUserName(String)}. */
    public void setDisplayName(String displayName) {
        this.userName = displayName;
    }

    /** The login type of this account, e.g. "Phone", "Phone_Quick" or "Taptap". */
    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /** Same as {@link #getChannel()}. */
    public String getLoginType() {
        return channel;
    }

    /** Same as {@link #setChannel(String)}. */
    public void setLoginType(String loginType) {
        this.channel = loginType;
    }

    /** The account the user typed or was given, e.g. the mobile number of a phone login. */
    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    /** Same as {@link #setAccount(String)}. */
    public void setPhone(String phone) {
        this.account = phone;
    }
}
