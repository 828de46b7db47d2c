package app.download;

public interface DownloadTaskListener {
    void onTaskChanged(String tag, int status, int code, long downloaded, long total,
                       String filePath, String fileHash);
}
