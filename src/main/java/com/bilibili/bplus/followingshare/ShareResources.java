/*
 * Re-exports string resource ids from StringIds under the share module's own names, so the share
 * classes reach them through one class. Each field takes the value of the StringIds field with the
 * same name.
 */
package com.bilibili.bplus.followingshare;

import strings.StringIds;

public final class ShareResources {
    public static final int app_name = StringIds.app_name;
    public static final int bili_dynamic_dialog_btn_i_know = StringIds.bili_dynamic_dialog_btn_i_know;
    public static final int bili_dynamic_dialog_btn_i_know_v2 = StringIds.bili_dynamic_dialog_btn_i_know_v2;
    public static final int bili_dynamic_dialog_msg_request_storage_permissions = StringIds.bili_dynamic_dialog_msg_request_storage_permissions;
    public static final int bili_dynamic_following_file_not_exit = StringIds.bili_dynamic_following_file_not_exit;
    /**
     * Used as the failure message when the target package lacks share support.
     */
    public static final int bili_dynamic_following_version_not_support = StringIds.bili_dynamic_following_version_not_support;
    public static final int bili_dynamic_no_support_type = StringIds.bili_dynamic_no_support_type;
    public static final int bili_dynamic_not_support_type = StringIds.bili_dynamic_not_support_type;
    public static final int bili_dynamic_upload_failure = StringIds.bili_dynamic_upload_failure;
}
