/*
 * Callback through which one download reports each status change along with its progress, byte
 * counts, file path and error text.
 */
package app.download;

/**
 * Status of one download (0 none, 1 waiting, 2 running, 3 paused, 4 done, 5 failed, 6 cancelled,
 * 8 network timeout), with its progress in percent and, for failures, the error message.
 */
public interface DownloadTaskListener {
    void onTaskChanged(String url, int status, int progress, long downloaded, long total,
                       String filePath, String errorMessage);
}
