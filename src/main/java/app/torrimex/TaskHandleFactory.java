package app.torrimex;

import android.app.Activity;

/**
 * Returning null creates no task handle, but the download still runs.
 */
public interface TaskHandleFactory {

    /**
     * 创建后台下载事件回调。
     *
     * @param activity 当前页面
     * @return 事件回调；为 null 时请求仍走后台
     */
    TaskHandle.Events create(Activity activity);
}
