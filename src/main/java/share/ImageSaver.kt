package share

import app.account.ShareCallback
import android.app.Activity

/**
 * 图片保存能力扩展接口。
 */
interface ImageSaver {

    /**
     * 保存图片文件。
     *
     * @param activity 当前 [Activity]
     * @param request 包含图片路径等信息的 [SaveImageRequest]
     * @param callback 保存结果回调；可为 null
     * @return true 表示事件已开始处理
     */
    fun saveImage(
        activity: Activity,
        request: SaveImageRequest,
        callback: ShareCallback?
    ): Boolean
}
