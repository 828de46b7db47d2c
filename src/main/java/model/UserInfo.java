/*
 * Holds one logged-in user's profile, token and flags as a plain mutable bean with no validation
 * or locking. Many public accessors are aliases that read or write the same private field, so a
 * value set under one name is seen under all the others, and the last write wins. Two values are
 * derived rather than stored: getAgeStatus sorts the age into a bracket, and isInvalid checks that
 * both the user id and the token are present. Third-party data of several types shares one
 * PayResponse-typed field.
 */
package model;

/**
 * The logged-in user of the game SDK, filled from the login responses (SdkUtils.parseUserInfo)
 * and handed on to the channel layer and the game bridges. The no-argument constructor leaves the
 * strings null, the numbers 0 and every flag false.
 * <p>
 * Several callers use different names for one value; each group below is one field:
 * userId = uid; token = accessToken; userName = username = nickname = nickName = displayName;
 * mobile = phone = phoneNumber; loginType = accountType = channel; accountName = loginAccount =
 * loginName = registerName; avatar = portraitUrl; visitor = guest; realAuth = realNameAuth =
 * realNameVerified; loggedIn = login; thirdPartyUserInfo = payInfo = payResponse = loginTypeInfo;
 * bindAccounts = bindAccount.
 */
public class UserInfo {

    /** Token expiry as sent by the server under "expire". */
    public long expireTime;

    /**
     * Read by getUserId and getUid alike; isInvalid counts null and "" here as no user.
     */
    private String userId;
    /**
     * Backing value of getToken and getAccessToken; like userId, it must be non-empty for
     * isInvalid to return false.
     */
    private String token;
    /**
     * One field behind getUserName, getUsername, getNickname and getNickName and the setters
     * setUsername, setNickname and setDisplayName, so setNickname("Ann") followed by getUserName()
     * returns "Ann".
     */
    private String userName;
    /**
     * Shared by the mobile, phone and phoneNumber accessors; it is separate from mobileAccount and
     * maskedPhone, which each have their own field.
     */
    private String mobile;
    /**
     * No alias accessor writes here, so setPhone or setMobile never changes the mobile account.
     */
    private String mobileAccount;
    /**
     * Written by setMaskedPhone and setDisplayPhone; setting it leaves mobile unchanged, so the
     * full number and the masked one are held side by side.
     */
    private String maskedPhone;
    /**
     * A free string read as loginType, accountType or channel; nothing here checks it against the
     * documented values.
     */
    private String loginType;
    private String accountName;
    /**
     * Set through setAccountName or setLoginAccount and read under three names, so every getter
     * returns the last value written by either setter.
     */
    private String avatar;
    private String openId;
    private String realName;
    private String idCard;
    private String deviceId;
    private String createTime;
    private String extra;
    private String channelId;
    private String channelUserId;
    private String sdkChannel;
    private String accountSourceType;
    /**
     * Left at 0 unless set, which getAgeStatus reports as -1.
     */
    private int age;
    private int loginTime;
    private boolean visitor;
    /**
     * One flag read by four getters (isRealAuth, getRealAuth, isRealNameAuth, isRealNameVerified)
     * and written by two setters.
     */
    private boolean realAuth;
    /**
     * Written by setLoggedIn and read by isLogin; false until set.
     */
    private boolean loggedIn;
    private boolean emailLogin;
    private boolean isNew;
    private boolean isSwitch;
    /**
     * Typed as PayResponse but also receives a LoginTypeInfo through setLoginTypeInfo, so a caller
     * of getThirdPartyUserInfo may get either runtime type.
     */
    private PayResponse thirdPartyUserInfo;
    /**
     * The array is stored as passed, not copied, so later changes to its elements by the caller
     * are seen through getBindAccount.
     */
    private BindAccountInfo[] bindAccounts;

    public UserInfo() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** Same as {@link #getUserId()}. */
    public String getUid() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /** Same as {@link #getToken()}. */
    public String getAccessToken() {
        return token;
    }

    public String getUserName() {
        return userName;
    }

    /** Same as {@link #getUserName()}. */
    public String getUsername() {
        return userName;
    }

    public void setUsername(String username) {
        this.userName = username;
    }

    /** The name shown for the user; same as {@link #getUserName()}. */
    public String getNickname() {
        return userName;
    }

    /** Same as {@link #setUsername(String)}. */
    public void setNickname(String nickname) {
        this.userName = nickname;
    }

    /** Same as {@link #getUserName()}. */
    public String getNickName() {
        return userName;
    }

    /** Same as {@link #setUsername(String)}. */
    public void setDisplayName(String displayName) {
        this.userName = displayName;
    }

    /** The bound mobile number (server key "mobile"). */
    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /** Same as {@link #getMobile()}. */
    public String getPhone() {
        return mobile;
    }

    /** Same as {@link #setMobile(String)}. */
    public void setPhone(String phone) {
        this.mobile = phone;
    }

    /** Same as {@link #getMobile()}. */
    public String getPhoneNumber() {
        return mobile;
    }

    /** Same as {@link #setMobile(String)}. */
    public void setPhoneNumber(String phoneNumber) {
        this.mobile = phoneNumber;
    }

    /** The mobile account (server key "mobileAccount"). */
    public String getMobileAccount() {
        return mobileAccount;
    }

    public void setMobileAccount(String mobileAccount) {
        this.mobileAccount = mobileAccount;
    }

    /** The mobile number with its middle digits hidden, e.g. "138****5678". */
    public void setMaskedPhone(String maskedPhone) {
        this.maskedPhone = maskedPhone;
    }

    /** Same as {@link #setMaskedPhone(String)}. */
    public void setDisplayPhone(String displayPhone) {
        this.maskedPhone = displayPhone;
    }

    /** How the user logged in: "Phone", "Phone_Quick", "Guest", "Taptap", ... */
    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    /** Same as {@link #getLoginType()}. */
    public String getAccountType() {
        return loginType;
    }

    /** Same as {@link #setLoginType(String)}. */
    public void setAccountType(String accountType) {
        this.loginType = accountType;
    }

    /** Same as {@link #getLoginType()}. */
    public String getChannel() {
        return loginType;
    }

    /** The account the user signed in with, e.g. the unmasked phone number. */
    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    /** Same as {@link #setAccountName(String)}. */
    public void setLoginAccount(String loginAccount) {
        this.accountName = loginAccount;
    }

    /** Same as {@link #getAccountName()}. */
    public String getLoginName() {
        return accountName;
    }

    /** Same as {@link #getAccountName()}. */
    public String getRegisterName() {
        return accountName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /** Same as {@link #getAvatar()}. */
    public String getPortraitUrl() {
        return avatar;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getIdCard() {
        return idCard;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelUserId() {
        return channelUserId;
    }

    public void setChannelUserId(String channelUserId) {
        this.channelUserId = channelUserId;
    }

    public String getSdkChannel() {
        return sdkChannel;
    }

    public String getAccountSourceType() {
        return accountSourceType;
    }

    /** Age in years; values below 1 mean unknown. */
    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    /**
     * Age bracket on the realname_type scale: -1 when the age is unknown (below 1), 0 under 18,
     * 1 for 18 and over.
     */
    public int getAgeStatus() {
        // Worked values: age 0 or -3 gives -1, 17 gives 0, and 18 or 60 give 1; exactly 18 counts
        // as an adult.
        if (age < 1) {
            return -1;
        }
        return age < 18 ? 0 : 1;
    }

    public int getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(int loginTime) {
        this.loginTime = loginTime;
    }

    /** True for a visitor (guest) account. */
    public boolean isVisitor() {
        return visitor;
    }

    public void setVisitor(boolean visitor) {
        this.visitor = visitor;
    }

    /** Same as {@link #isVisitor()}. */
    public boolean isGuest() {
        return visitor;
    }

    /** True once the user has passed real-name verification. */
    public boolean isRealAuth() {
        return realAuth;
    }

    public void setRealAuth(boolean realAuth) {
        this.realAuth = realAuth;
    }

    /** Same as {@link #isRealAuth()}. */
    public boolean getRealAuth() {
        return realAuth;
    }

    /** Same as {@link #isRealAuth()}. */
    public boolean isRealNameAuth() {
        return realAuth;
    }

    /** Same as {@link #setRealAuth(boolean)}. */
    public void setRealNameAuth(boolean realNameAuth) {
        this.realAuth = realNameAuth;
    }

    /** Same as {@link #isRealAuth()}. */
    public boolean isRealNameVerified() {
        return realAuth;
    }

    /** The server's "is_login" flag. */
    public boolean isLogin() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isEmailLogin() {
        return emailLogin;
    }

    public void setEmailLogin(boolean emailLogin) {
        this.emailLogin = emailLogin;
    }

    public boolean isNew() {
        return isNew;
    }

    /** True when this login is an account switch rather than a first login. */
    public boolean isSwitch() {
        return isSwitch;
    }

    public void setSwitch(boolean isSwitch) {
        this.isSwitch = isSwitch;
    }

    /** True when the user has no user id or no token, e.g. a response without a "data" object. */
    public boolean isInvalid() {
        // Both values must be non-null and non-empty: id "42" with token "" is invalid; isEmpty
        // does not trim, so " " counts as present.
        return userId == null || userId.isEmpty() || token == null || token.isEmpty();
    }

    /** Third-party account data of this login; its type is the login type. */
    public PayResponse getThirdPartyUserInfo() {
        return thirdPartyUserInfo;
    }

    /** Same as setting {@link #getThirdPartyUserInfo()}. */
    public void setPayInfo(PayResponse payInfo) {
        this.thirdPartyUserInfo = payInfo;
    }

    /** Same as {@link #setPayInfo(PayResponse)}. */
    public void setPayResponse(PayResponse payResponse) {
        this.thirdPartyUserInfo = payResponse;
    }

    /** Same as {@link #setPayInfo(PayResponse)}. */
    public void setLoginTypeInfo(LoginTypeInfo loginTypeInfo) {
        // The assignment needs LoginTypeInfo to be a PayResponse; it overwrites whatever
        // setPayInfo or setPayResponse stored, since all three setters write one field.
        this.thirdPartyUserInfo = loginTypeInfo;
    }

    /** Accounts bound to this user, or null when none were set. */
    public BindAccountInfo[] getBindAccount() {
        return bindAccounts;
    }

    public void setBindAccounts(BindAccountInfo[] bindAccounts) {
        this.bindAccounts = bindAccounts;
    }
}
