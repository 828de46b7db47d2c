/*
 * Holds int ids of style resources in the same pattern as the string ids: most are inline
 * constants, while Bamboo_core_Dialog is a blank final set in the static block and read at run
 * time.
 */
package com.welnevia;

final public class BambooStyleResources {
    public static final int Bamboo_core_Dialog;
    public static final int UnityThemeSelector = 2131886841;
    public static final int bamboo_core_sdk_style_btn_minor = 2131887228;
    public static final int bamboo_core_sdk_style_btn_primary = 2131887229;
    public static final int bamboo_core_sdk_style_et_full = 2131887230;
    public static final int bamboo_core_sdk_style_et_minor = 2131887231;

    static {
        Bamboo_core_Dialog = 2131886095;
    }

    private BambooStyleResources() { }
}
