/*
 * Mutable role data whose alias getters return role fields under payment-style names, so code
 * reading it as payment data receives server and role values. Only getters have aliases; each
 * field is written only by the setter with its role name.
 */
package model;

/**
 * Role data sent with a payment. GameSDKImpl.pay reads it under PaymentInfo's names, which
 * PayRequests sends as the role fields: orderNo = serverId (server_id), notifyUrl = roleId
 * (role_id), returnUrl = roleName (role_name), extra = serverName (server_name).
 */
public class PayParams {

    /**
     * An int with no alias getter; it starts at 0 until setUserId is called.
     */
    private int userId;
    private String serverId;
    private String serverName;
    private String roleId;
    private String roleName;

    /**
     * All strings start null, so each alias getter returns null until the matching role setter
     * runs.
     */
    public PayParams() {
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /** Same as {@link #getServerId()}. */
    public String getOrderNo() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /** Same as {@link #getServerName()}. */
    public String getExtra() {
        return serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    /** Same as {@link #getRoleId()}. */
    public String getNotifyUrl() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    /** Same as {@link #getRoleName()}. */
    public String getReturnUrl() {
        return roleName;
    }
}
