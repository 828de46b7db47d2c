package listener;

import app.download.DownloadDispatcher.TaskSnapshot;

/**
 * @Package listener
 * @Description: 任务监听器
 */
public interface TaskListener {
    /**
     * Empty default so implementers override only what they need.
     */
    default void onUpdate(TaskSnapshot task) {
    }
}
