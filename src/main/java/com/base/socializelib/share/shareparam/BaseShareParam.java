/*
 * Subclasses add only their media, an image or a thumbnail, on top of these three final fields,
 * which may be null because the constructor checks nothing. Any field a subclass adds must also be
 * serializable for the Intent extra to work.
 */
package com.base.socializelib.share.shareparam;

import java.io.Serializable;

/**
 * What one share sends: a title, the text and the link it points to. Passed to the share
 * activities as an Intent extra, hence Serializable.
 */
public abstract class BaseShareParam implements Serializable {
    private final String title;
    private final String content;
    private final String targetUrl;

    protected BaseShareParam(String title, String content, String targetUrl) {
        this.title = title;
        this.content = content;
        this.targetUrl = targetUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getTargetUrl() {
        return targetUrl;
    }
}
