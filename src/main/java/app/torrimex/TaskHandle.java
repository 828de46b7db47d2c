package app.torrimex;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import com.selteto.common.download.unity.BackgroundDownloadKeepAliveService;

/**
 * 一次批量下载的后台任务句柄：运行期间持有保活前台服务，并把各任务项的状态转给事件回调。
 * The keep-alive reference is taken once by start and given back once by pause or cancel.
 */
public class TaskHandle {

    /**
     * 后台下载任务的事件回调。
     */
    public interface Events {
        /**
         * 任务项状态变化
         *
         * @param itemKey         任务项标识（Url，缺失时为 Index）
         * @param status          状态：2 下载中，4 完成
         * @param downloadPercent 下载百分比
         * @param result          附加结果
         */
        void onStatus(String itemKey, int status, int downloadPercent, String result);

        /**
         * 任务消息
         *
         * @param type        消息类型
         * @param payloadJson 消息内容
         */
        void onMessage(String type, String payloadJson);

        /**
         * 后台任务已取消
         */
        void cancel();
    }

    private final Context context;
    private final Events events;

    // 是否持有保活服务的引用
    private boolean holding;

    // 取消后不再启动，也不再转发状态
    private boolean cancelled;

    public TaskHandle(Activity activity, Events events) {
        this.context = activity.getApplicationContext();
        this.events = events;
    }

    /**
     * 开始后台任务：持有保活前台服务。
     */
    public synchronized void start() {
        if (cancelled || holding) {
            return;
        }
        BackgroundDownloadKeepAliveService.acquire(context);
        holding = true;
    }

    /**
     * 暂停后台任务：释放保活服务，保留通知。
     */
    public synchronized void pause() {
        if (!holding) {
            return;
        }
        holding = false;
        BackgroundDownloadKeepAliveService.release(context, false);
    }

    /**
     * 取消后台任务：释放保活服务并移除通知，然后通知事件回调。
     */
    public void cancel() {
        synchronized (this) {
            if (cancelled) {
                return;
            }
            cancelled = true;
            if (holding) {
                holding = false;
                BackgroundDownloadKeepAliveService.release(context, true);
            }
        }
        events.cancel();
    }

    /**
     * 转发各任务项的进度。
     *
     * @param totalBytes     批次预计总字节数
     * @param overallPercent 批次总百分比
     * @param items          各任务项进度
     */
    public void updateProgress(long totalBytes, int overallPercent,
                               List<DownloadBatchBridge.ItemProgress> items) {
        synchronized (this) {
            if (cancelled) {
                return;
            }
        }
        if (items == null) {
            return;
        }
        for (DownloadBatchBridge.ItemProgress item : items) {
            String key = item.getUrl().isEmpty() ? String.valueOf(item.getIndex()) : item.getUrl();
            int status = item.getPercent() >= 100 ? 4 : 2;
            events.onStatus(key, status, item.getPercent(), "");
        }
    }
}
