/*
 * Immutable record of one account binding, set once in the constructor and only read afterwards.
 */
package model;

/**
 * One account bound to a user: the user id, the bound platform's open id, the platform
 * (e.g. "Phone") and the binding time.
 */
public class BindAccountInfo {

    /**
     * An int, unlike the string ids kept by AccountRecord.
     */
    private final int userId;
    private final String openId;
    private final String thirdPlat;
    /**
     * The binding time, kept as the text it was given in; nothing here parses it.
     */
    private final String ctime;

    public BindAccountInfo(int userId, String openId, String thirdPlat, String ctime) {
        this.userId = userId;
        this.openId = openId;
        this.thirdPlat = thirdPlat;
        this.ctime = ctime;
    }

    public int getUserId() {
        return userId;
    }

    public String getOpenId() {
        return openId;
    }

    public String getThirdPlat() {
        return thirdPlat;
    }

    public String getCtime() {
        return ctime;
    }
}
