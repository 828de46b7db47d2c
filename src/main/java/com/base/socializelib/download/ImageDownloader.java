/*
 * Every download in the process runs in turn on one shared single-thread executor, so a slow image
 * delays the ones queued after it. The worker fetches the bytes through BackHandler.toBytes and
 * writes them to a file in the folder. It then posts success or failure to the main looper, so
 * listeners may touch views.
 */
package com.base.socializelib.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.base.socializelib.share.shareparam.ShareImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.share.sina.BackHandler;

/**
 * Downloads http(s) images on a worker thread into the given folder, each under a name made from
 * its URL, and reports on the main thread.
 */
public class ImageDownloader implements IImageDownloader {
    /**
     * Static, so all instances share the one worker thread and its queue.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void download(Context context, final String url, final String path,
                         final OnImageDownloadListener listener) {
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                String saved = null;
                String error = null;
                // Missing bytes are checked before the folder, so when a fetch fails and the path
                // is also null, the message names the URL.
                byte[] data = BackHandler.toBytes(ShareImage.fromUrl(url));
                if (data == null) {
                    error = "download failed: " + url;
                } else if (path == null) {
                    error = "no folder to save into";
                } else {
                    // The name is the URL's hashCode in hex, so a repeated URL writes to the same
                    // file. A hash of 255 gives "ff", and a negative hash gives eight hex digits
                    // because toHexString prints it unsigned.
                    File file = new File(path, Integer.toHexString(url.hashCode()));
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(data);
                        saved = file.getAbsolutePath();
                    } catch (IOException e) {
                        error = e.getMessage();
                    }
                }
                // Copied into final locals so the posted Runnable can capture them.
                final String imagePath = saved;
                final String errorMsg = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (imagePath != null) {
                            listener.onDownloadSuccess(imagePath);
                        } else {
                            listener.onDownloadFailure(url, errorMsg);
                        }
                    }
                });
            }
        });
    }
}
