/*
 * Keeps the current role's server and role ids in static fields shared by the whole process.
 * Constructing an instance overwrites them, and getCommonParams turns them into a query-string
 * fragment.
 */
package com.welnevia.model;

public class GameUserInfo {

    public static String   server_id     = "";
    public static String   server_group  = "";
    public static String   server_area   = "";
    public static String   role_id       = "";

    public GameUserInfo() {}

    /**
     * Values are concatenated as they are, without encoding. With server_id "s1" and the rest
     * empty it gives "&server_id=s1&server_group=&server_area=&role_id=".
     */
    public static String getCommonParams() {
        return "&server_id=" + server_id +
                "&server_group=" + server_group +
                "&server_area=" + server_area +
                "&role_id=" + role_id;
    }

    // Stores the values in the shared static fields
    public GameUserInfo(String server_id, String server_group, String server_area, String role_id) {
        GameUserInfo.server_id = server_id;
        GameUserInfo.server_group = server_group;
        GameUserInfo.server_area = server_area;
        GameUserInfo.role_id = role_id;
    }

}
