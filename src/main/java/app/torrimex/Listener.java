package app.torrimex;

/**
 * Some calls come from the terminal check thread. Only onProgress, onCompleted and onError are
 * recorded and replayed by restoreState.
 */
public interface Listener {
    /**
     * 执行进度
     *
     * @param progressJson 进度数据
     * @param progress     进度指标
     */
    void onProgressUpdated(String progressJson, DownloadBatchBridge.BatchProgress progress);

    /**
     * 下载器带进度的完成通知
     *
     * @param completedJson 下载完成状态
     * @param progress      进度指标
     */
    void onCompletedWithProgress(String completedJson, DownloadBatchBridge.BatchProgress progress);

    /**
     * 执行进度
     *
     * @param progressJson 进度数据
     */
    void onProgress(String progressJson);

    /**
     * 下载完成
     *
     * @param completedJson 下载完成状态
     */
    void onCompleted(String completedJson);

    /**
     * 下载失败
     *
     * @param errorJson 错误信息
     */
    void onError(String errorJson);

}
