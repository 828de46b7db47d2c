/*
 * Receives the MobPush events that TelnoMexClient registers, logs them, and forwards custom
 * messages, notification arrivals and notification opens to LocalNotifier.dispatchEvent as Bundles
 * with push_* keys. The push_event key is "custom", "arrived" or "opened" respectively. Tag and
 * alias callbacks are only logged.
 */
package telnomex

import android.content.Context
import android.os.Bundle
import com.mob.pushsdk.MobPushCustomMessage
import com.mob.pushsdk.MobPushNotifyMessage
import com.mob.pushsdk.MobPushReceiver
import push.LocalNotifier

internal object TelnoMexEventReceiver : MobPushReceiver {

    override fun onCustomMessageReceive(context: Context, message: MobPushCustomMessage) {
        log.Logger.debugWithTag(
            "TelnoMexEventReceiver",
            "收到 MobPush 自定义消息：消息ID=${message.messageId}，内容=${message.content}，扩展=${message.extrasMap}"
        )
        // Custom messages carry no notification id, so they are dispatched with id 0 and
        // push_platform 0.
        LocalNotifier.dispatchEvent(0, message.buildCustomBundle("custom"))
    }

    override fun onNotifyMessageReceive(context: Context, message: MobPushNotifyMessage) {
        log.Logger.debugWithTag(
            "TelnoMexEventReceiver",
            "收到 MobPush 通知消息：通知ID=${message.mobNotifyId}，消息ID=${message.messageId}，标题=${message.title}，扩展=${message.extrasMap}"
        )
        LocalNotifier.dispatchEvent(
            message.notificationIdOf(),
            message.buildNotifyBundle("arrived")
        )
    }

    override fun onNotifyMessageOpenedReceive(context: Context, message: MobPushNotifyMessage) {
        log.Logger.debugWithTag(
            "TelnoMexEventReceiver",
            "用户打开 MobPush 通知：通知ID=${message.mobNotifyId}，消息ID=${message.messageId}，标题=${message.title}，扩展=${message.extrasMap}"
        )
        LocalNotifier.dispatchEvent(
            message.notificationIdOf(),
            message.buildNotifyBundle("opened")
        )
    }

    override fun onTagsCallback(context: Context, tags: Array<out String>?, operation: Int, errorCode: Int) {
        log.Logger.debugWithTag(
            "TelnoMexEventReceiver",
            "标签回调：操作=$operation，错误码=$errorCode，标签=${tags?.joinToString()}"
        )
    }

    override fun onAliasCallback(context: Context, alias: String?, operation: Int, errorCode: Int) {
        log.Logger.debugWithTag(
            "TelnoMexEventReceiver",
            "别名回调：操作=$operation，错误码=$errorCode，别名=$alias"
        )
    }

    private fun MobPushNotifyMessage.notificationIdOf(): Int {
        // Fallback order: a numeric mobNotifyId such as "123" gives 123; a non-numeric or null one
        // falls back to the hash of messageId, and if that is also null the id is 0.
        return mobNotifyId?.toIntOrNull() ?: messageId?.hashCode() ?: 0
    }

    private fun MobPushCustomMessage.buildCustomBundle(action: String): Bundle {
        return Bundle().apply {
            putString("push_source", "telnomex")
            putString("push_event", action)
            putString("push_content", content)
            // Extras are passed as the map's toString text, or null when the message has none.
            putString("push_extras", extrasMap?.toString())
            putString("push_message_id", messageId)
            putInt("push_platform", 0)
        }
    }

    private fun MobPushNotifyMessage.buildNotifyBundle(action: String): Bundle {
        return Bundle().apply {
            putString("push_source", "telnomex")
            putString("push_event", action)
            putString("push_title", title)
            putString("push_content", content)
            putString("push_extras", extrasMap?.toString())
            putString("push_message_id", messageId)
            // Unlike custom-message bundles, push_platform here carries the message's channel.
            putInt("push_platform", channel)
        }
    }
}
