/*
 * Keeps one lazily created MobileDataDownloader and one Listener, created with the relay, that
 * forwards the JSON forms of progress, completion and error to the sink. download and release are
 * synchronized on the relay, so creating, starting, cancelling and dropping the downloader cannot
 * interleave. After release, the next download builds a new downloader bound to the same listener.
 */
package bridge;

import android.app.Activity;

import app.torrimex.DownloadBatchBridge;
import app.torrimex.Listener;
import mobiledata.MobileDataDownloader;

import java.util.function.BiConsumer;

/**
 * Runs the game's background download (extend key "backgroundDownload") through
 * MobileDataDownloader, which asks before it downloads over mobile data. Progress, completion and
 * errors are relayed as ("backgroundDownload", JSON) pairs; the JSON's "status" tells them apart
 * (0 progress, 1 completed, 2 error).
 */
public class EventRelay {
    private static final String EVENT = "backgroundDownload";

    /**
     * Gets every relayed event; its first argument is always EVENT.
     */
    private final BiConsumer<String, String> sink;
    /**
     * Null until the first download and again after release; read and written only under the
     * relay's lock.
     */
    private MobileDataDownloader downloader;

    public EventRelay(BiConsumer<String, String> sink) {
        this.sink = sink;
    }

    /**
     * Starts the download of the task JSON array; a download still running is replaced by this
     * one.
     */
    public synchronized void download(Activity activity, String json) {
        // The downloader is reused between downloads, and only release drops it, so the listener
        // stays bound to one instance until then.
        if (downloader == null) {
            // null keeps the controller's default settings.
            downloader = new MobileDataDownloader(listener, null);
        }
        downloader.startDownload(activity, json);
    }

    /** Cancels the running download; a later download starts afresh. */
    public synchronized void release() {
        if (downloader != null) {
            downloader.cancel();
            // Clearing the field is what makes download create a new instance, and the null check
            // above lets release run twice harmlessly.
            downloader = null;
        }
    }

    /**
     * The progress-object calls repeat what onProgress and onCompleted carry, so only the JSON
     * calls are relayed.
     */
    private final Listener listener = new Listener() {
        @Override
        public void onProgressUpdated(String progressJson, DownloadBatchBridge.BatchProgress progress) {
        }

        @Override
        public void onCompletedWithProgress(String completedJson, DownloadBatchBridge.BatchProgress progress) {
        }

        @Override
        public void onProgress(String progressJson) {
            sink.accept(EVENT, progressJson);
        }

        @Override
        public void onCompleted(String completedJson) {
            sink.accept(EVENT, completedJson);
        }

        @Override
        public void onError(String errorJson) {
            sink.accept(EVENT, errorJson);
        }
    };
}
