/*
 * A flat list of int constants, one for each string the module uses, so callers need no reference
 * to the generated R class.
 */
package strings;

/**
 * String resource ids of the Bilibili share module, copied from R when the class loads.
 */
public final class StringIds {
    private StringIds() {
    }

    /**
     * R is not imported, so it resolves to strings.R in this package; the values are copied from
     * it when StringIds is initialized.
     */
    public static final int app_name = R.string.app_name;
    public static final int bili_dynamic_dialog_btn_i_know = R.string.bili_dynamic_dialog_btn_i_know;
    public static final int bili_dynamic_dialog_btn_i_know_v2 = R.string.bili_dynamic_dialog_btn_i_know_v2;
    public static final int bili_dynamic_dialog_msg_request_storage_permissions = R.string.bili_dynamic_dialog_msg_request_storage_permissions;
    public static final int bili_dynamic_following_file_not_exit = R.string.bili_dynamic_following_file_not_exit;
    public static final int bili_dynamic_following_version_not_support = R.string.bili_dynamic_following_version_not_support;
    public static final int bili_dynamic_no_support_type = R.string.bili_dynamic_no_support_type;
    public static final int bili_dynamic_not_support_type = R.string.bili_dynamic_not_support_type;
    public static final int bili_dynamic_upload_failure = R.string.bili_dynamic_upload_failure;
}
