/*
 * The caller chooses the folder and the implementation picks the file name; the listener gets
 * either the saved file's path or the failing URL with a message.
 */
package com.base.socializelib.download;

import android.content.Context;

/**
 * Downloads an image (a platform icon of the share sheet) into a folder.
 */
public interface IImageDownloader {

    /**
     * Downloads url into the folder path; the result goes to listener on the main thread.
     */
    void download(Context context, String url, String path, OnImageDownloadListener listener);

    interface OnImageDownloadListener {
        /** imagePath is the saved file. */
        void onDownloadSuccess(String imagePath);

        void onDownloadFailure(String url, String errorMsg);
    }
}
