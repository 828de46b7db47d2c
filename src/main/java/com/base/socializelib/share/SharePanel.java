/*
 * Both texts are fixed at construction and returned as stored, null included; nothing here checks
 * for empty values.
 */
package com.base.socializelib.share;

/**
 * Texts of the share sheet; an empty one keeps the layout's own text.
 */
public class SharePanel {
    private final String pageTitle;
    private final String pageCancleTitle;

    public SharePanel(String pageTitle, String pageCancleTitle) {
        this.pageTitle = pageTitle;
        this.pageCancleTitle = pageCancleTitle;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public String getPageCancleTitle() {
        return pageCancleTitle;
    }
}
