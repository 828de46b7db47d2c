/*
 * Shows a permission prompt on top of CommonAlertDialogFragment, taking its texts from fragment
 * arguments and using built-in defaults for any text that is absent. The factory stores the
 * non-empty texts and a setting target in a Bundle, and onViewCreated reads them back to set the
 * message and both buttons. The positive button opens notification settings for target 1 and app
 * details settings for any other target. If the notification screen cannot be started, it falls
 * back to app details.
 */
package agreement.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View

class PermissionGuideDialog : CommonAlertDialogFragment() {
    companion object {
        @JvmStatic
        fun newInstance(message: String?, positiveText: String?, negativeText: String?): PermissionGuideDialog {
            // newInstance always passes 1, so dialogs made through it open notification settings.
            return createInstance(message, positiveText, negativeText, 1)
        }

        private fun createInstance(
            message: String?,
            positiveText: String?,
            negativeText: String?,
            settingTarget: Int
        ): PermissionGuideDialog {
            val instance = PermissionGuideDialog()
            val args = Bundle()
            // Null or empty texts are left out of the Bundle, so onViewCreated falls back to its
            // defaults for them.
            if (!message.isNullOrEmpty()) {
                args.putString("key_message", message)
            }
            if (!positiveText.isNullOrEmpty()) {
                args.putString("key_positive_text", positiveText)
            }
            if (!negativeText.isNullOrEmpty()) {
                args.putString("key_negative_text", negativeText)
            }
            args.putInt("key_setting_target", settingTarget)
            instance.arguments = args
            return instance
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The defaults apply whenever a key is missing from the arguments or the arguments are
        // null.
        val message: String = arguments?.getString("key_message") ?: "需要开启权限才能正常使用功能，请前往设置页面开启权限。"
        val positiveText: String = arguments?.getString("key_positive_text") ?: "去设置"
        val negativeText: String = arguments?.getString("key_negative_text") ?: "取消"
        this.setMessage(message)
        // The negative button's action is empty here.
        this.setNegativeButton(negativeText) { doNothing() }
        this.setPositiveButton(positiveText) { onPositiveClicked(this) }
    }

    private fun onPositiveClicked(dialog: PermissionGuideDialog) {
        val context: Context = dialog.context ?: return
        // getInt returns 0 when the key is missing, and the outer ?: 0 covers null arguments; both
        // cases open app details settings.
        openSettingsForTarget(context, dialog.arguments?.getInt("key_setting_target", 0) ?: 0)
    }

    private fun openSettingsForTarget(context: Context, target: Int) {
        if (target == 1) {
            openNotificationSettings(context)
        } else {
            openAppDetailsSettings(context)
        }
    }

    private fun openNotificationSettings(context: Context) {
        try {
            // From API 26 the package goes under the platform's package extra, while older
            // versions get the package name and uid under other extra keys.
            val intent = if (Build.VERSION.SDK_INT >= 26) {
                Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    .putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
            } else {
                Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    .putExtra("app_package", context.packageName)
                    .putExtra("app_uid", context.applicationInfo.uid)
            }
            // The extra flag is added only when the context is not an Activity.
            if (context !is Activity) {
                intent.addFlags(268435456)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            openAppDetailsSettings(context)
        }
    }

    private fun openAppDetailsSettings(context: Context) {
        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
            .setData(Uri.fromParts("package", context.packageName, null as String?))
        if (context !is Activity) {
            intent.addFlags(268435456)
        }
        // This call has no try block of its own, so a failure here propagates to the caller.
        context.startActivity(intent)
    }

    private fun doNothing() {
    }
}
