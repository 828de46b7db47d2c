/*
 * Mutable holder of role strings that the game fills through setters and the SDK reads back. Each
 * field is independent, and an alias setter replaces whatever the full-name setter stored before,
 * since both write one field. Values that look numeric, such as level, balance and power, stay
 * strings, so no parsing or range check happens here and a reader must handle null or non-numeric
 * text.
 */
package model;

/**
 * The game role a payment or role report is for. Every value is the string the game passed; the
 * no-argument constructor leaves them null. The Unity bridge's shorter names (balance, gender,
 * power) set the role* fields, and getSaverGroup reads serverGroup.
 */
public class RoleInfo {

    /**
     * serverId and serverName are separate strings; nothing here checks that they name the same
     * server.
     */
    private String serverId;
    private String serverName;
    /**
     * roleId and roleName likewise stay independent, so a new role needs both set.
     */
    private String roleId;
    private String roleName;
    private String roleLevel;
    /**
     * Separate from roleLevel; setting one never changes the other.
     */
    private String vipLevel;
    /**
     * Written by both setRoleBalance and setBalance, whichever runs last.
     */
    private String roleBalance;
    private String roleGender;
    private String rolePower;
    /**
     * Times are kept as the text passed in; no unit or format is imposed here.
     */
    private String roleCreateTime;
    private String levelUpTime;
    /**
     * Free text, unrelated to OrderInfo's extra; the two are never copied into each other here.
     */
    private String extra;
    /**
     * The four party fields are set separately, so changing party means setting all of them;
     * nothing here clears stale ones.
     */
    private String partyId;
    private String partyName;
    private String partyRoleId;
    private String partyRoleName;
    /**
     * Name and id are set separately and may disagree; nothing here keeps them in step.
     */
    private String profession;
    private String professionId;
    /**
     * A single string, not a collection; any list format is the caller's choice.
     */
    private String friendList;
    /**
     * Separate from serverId; neither setter touches the other.
     */
    private String appServerId;
    private String serverArea;
    /**
     * Read by both getServerGroup and getSaverGroup, which always return the same value.
     */
    private String serverGroup;

    /**
     * Needed so a role can be built empty and filled field by field.
     */
    public RoleInfo() {
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(String vipLevel) {
        this.vipLevel = vipLevel;
    }

    public String getRoleBalance() {
        return roleBalance;
    }

    public void setRoleBalance(String roleBalance) {
        this.roleBalance = roleBalance;
    }

    /** Same as {@link #setRoleBalance(String)}. */
    public void setBalance(String roleBalance) {
        this.roleBalance = roleBalance;
    }

    public String getRoleGender() {
        return roleGender;
    }

    public void setRoleGender(String roleGender) {
        this.roleGender = roleGender;
    }

    /** Same as {@link #setRoleGender(String)}. */
    public void setGender(String roleGender) {
        this.roleGender = roleGender;
    }

    public String getRolePower() {
        return rolePower;
    }

    public void setRolePower(String rolePower) {
        this.rolePower = rolePower;
    }

    /** Same as {@link #setRolePower(String)}. */
    public void setPower(String rolePower) {
        this.rolePower = rolePower;
    }

    public String getRoleCreateTime() {
        return roleCreateTime;
    }

    public void setRoleCreateTime(String roleCreateTime) {
        this.roleCreateTime = roleCreateTime;
    }

    public String getLevelUpTime() {
        return levelUpTime;
    }

    public void setLevelUpTime(String levelUpTime) {
        this.levelUpTime = levelUpTime;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getPartyId() {
        return partyId;
    }

    public void setPartyId(String partyId) {
        this.partyId = partyId;
    }

    public String getPartyName() {
        return partyName;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public String getPartyRoleId() {
        return partyRoleId;
    }

    public void setPartyRoleId(String partyRoleId) {
        this.partyRoleId = partyRoleId;
    }

    public String getPartyRoleName() {
        return partyRoleName;
    }

    public void setPartyRoleName(String partyRoleName) {
        this.partyRoleName = partyRoleName;
    }

    public String getProfession() {
        return profession;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public String getProfessionId() {
        return professionId;
    }

    public void setProfessionId(String professionId) {
        this.professionId = professionId;
    }

    public String getFriendList() {
        return friendList;
    }

    public void setFriendList(String friendList) {
        this.friendList = friendList;
    }

    public String getAppServerId() {
        return appServerId;
    }

    public void setAppServerId(String appServerId) {
        this.appServerId = appServerId;
    }

    public String getServerArea() {
        return serverArea;
    }

    public void setServerArea(String serverArea) {
        this.serverArea = serverArea;
    }

    public String getServerGroup() {
        return serverGroup;
    }

    public void setServerGroup(String serverGroup) {
        this.serverGroup = serverGroup;
    }

    /** Same as {@link #getServerGroup()}. */
    public String getSaverGroup() {
        return serverGroup;
    }
}
