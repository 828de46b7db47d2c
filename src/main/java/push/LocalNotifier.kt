/*
 * Singleton facade that finds the push runtime by reflection on first need and forwards each call
 * to it. Every forwarding method first calls runtime(), which runs the installer at most once; if
 * no runtime is registered afterwards, the call logs and returns false, except init, which throws.
 * Incoming data flows the other way: the registration id and tapped-notification events go to the
 * game's listener held by WelneVia.
 */
package push

import android.app.Activity
import android.content.Context
import android.os.Bundle
import app.account.AppConfig
import com.welnevia.WelneVia
import log.Logger

/**
 * Push entry point of the SDK. Forwards init, alias, local notifications and badge to the
 * registered [BamBooCore] runtime, keeps the push registration id, and passes incoming push
 * events on to the game's notification listener.
 *
 * The runtime is registered by `com.selteto.push.runtime.PushRuntimeInstaller.install()`, which is
 * looked up by name on first use, so a build without it keeps working: every call that needs the
 * runtime is then refused with a log.
 */
object LocalNotifier {

    private const val TAG = "LocalNotifier"
    private const val RUNTIME_INSTALLER = "com.selteto.push.runtime.PushRuntimeInstaller"
    private const val PREFS_NAME = "bamboo_sdk_push"
    private const val KEY_REGISTRATION_ID = "registration_id"

    /**
     * Guards only the one-time install inside runtime().
     */
    private val lock = Any()

    /**
     * Volatile so a runtime registered on one thread is seen by callers on others; it stays null
     * until something calls register.
     */
    @Volatile
    private var delegate: BamBooCore? = null

    /** Set before installing, so a failed install is not retried. */
    @Volatile
    private var installed = false

    /** Registers the push runtime; a later registration replaces the earlier one. */
    @JvmStatic
    fun register(delegate: BamBooCore) {
        this.delegate = delegate
        Logger.debugWithTag(TAG, "register push runtime: ${delegate.javaClass.name}")
    }

    /**
     * Initialises the runtime with the push app key and secret of the app config.
     *
     * @throws IllegalStateException when no push runtime is registered
     */
    @JvmStatic
    fun init(activity: Activity) {
        // Unlike the other calls, a missing runtime here is logged and then thrown as an
        // exception.
        val runtime = runtime()
        if (runtime == null) {
            refuse("推送初始化")
            throw IllegalStateException("推送初始化失败：推送运行时未注册")
        }
        val appConfig = AppConfig.getInstance()
        // A missing key or secret becomes an empty string, so the runtime always gets non-null
        // values; isDebug follows the app config's dev flag.
        val config = FileInspector(
            appKey = appConfig.pushMobAppKey.orEmpty(),
            appSecret = appConfig.pushMobAppSecret.orEmpty(),
            isDebug = appConfig.isDev
        )
        // The application context is handed on, so the runtime does not keep the activity.
        runtime.init(activity.applicationContext, config)
    }

    /** Binds the push alias to the logged-in user id; false when refused. */
    @JvmStatic
    fun setUserId(userId: String): Boolean {
        val runtime = runtime() ?: return refuse("设置推送别名")
        return runtime.setAlias(userId)
    }

    /**
     * Schedules a local notification shown after [delayMs] ms. false means the request was not
     * handed over (no runtime, or refused by it); the outcome of a handed-over request reaches
     * [listener].
     */
    @JvmStatic
    fun schedule(
        activity: Activity,
        title: String,
        body: String,
        id: Long,
        delayMs: Long,
        payloadJson: String?,
        badge: Int?,
        sound: String?,
        listener: ResultListener?
    ): Boolean {
        val runtime = runtime() ?: return refuse("发送本地通知")
        // The activity serves as the Context, and sound is passed as the runtime's category
        // argument; a null badge or sound is left to the runtime to handle.
        return runtime.sendLocalNotification(activity, id, title, body, delayMs, payloadJson, badge, sound, listener)
    }

    /** Sets the launcher badge count; false when refused. */
    @JvmStatic
    fun setBadge(badge: Int): Boolean {
        val runtime = runtime() ?: return refuse("设置角标数量")
        return runtime.setBadgeCount(badge)
    }

    /**
     * Keeps the push registration id in preferences and hands it to the game's
     * notification listener as its token.
     */
    @JvmStatic
    fun saveRegistrationId(context: Context, registrationId: String) {
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_REGISTRATION_ID, registrationId)
            .apply()
        // With no listener set, the id is saved but not delivered, and this method does not
        // deliver it later.
        val listener = WelneVia.getInstance().notifyListener
        if (listener == null) {
            Logger.info(TAG, "推送 Registration ID 已保存，游戏未设置通知监听")
            return
        }
        listener.onToken(registrationId)
    }

    /**
     * Passes a push event on to the game. The bundle's push_event tells the kind: "opened" (the
     * user tapped the notification) reaches the notification listener as a click with the id and
     * the bundle's entries as data (held until a listener is set); "arrived" and "custom" have no
     * listener method and are only logged.
     */
    @JvmStatic
    fun dispatchEvent(id: Int, bundle: Bundle) {
        // getString returns null when the key is absent; null is not "opened", so such a bundle is
        // logged and dropped.
        val event = bundle.getString("push_event")
        if (event != "opened") {
            Logger.debugWithTag(TAG, "推送事件未转发给游戏：事件=$event，通知ID=$id")
            return
        }
        val data = HashMap<String, Any?>()
        // Copies every entry, push_event included, as untyped values; Bundle.get is deprecated,
        // hence the suppression.
        for (key in bundle.keySet()) {
            @Suppress("DEPRECATION")
            data[key] = bundle.get(key)
        }
        WelneVia.getInstance().notifyEvent(id.toString(), data)
    }

    /** The registered runtime, installing it on first use. */
    private fun runtime(): BamBooCore? {
        // Double-checked: after the first call the volatile read skips the lock, and the check
        // inside stops two threads from both running the installer.
        if (!installed) {
            synchronized(lock) {
                if (!installed) {
                    installed = true
                    installRuntime()
                }
            }
        }
        // Whatever register stored last; null makes every caller refuse.
        return delegate
    }

    /**
     * A missing runtime (also when wrapped by reflection) is logged at debug level; any
     * other failure is logged as a warning. Either way no runtime is registered.
     */
    private fun installRuntime() {
        runCatching {
            // Calls the static no-argument install() by reflection; a null receiver is only valid
            // for a static method.
            Class.forName(RUNTIME_INSTALLER).getMethod("install").invoke(null)
        }.onFailure { throwable ->
            if (throwable is ClassNotFoundException || throwable.cause is ClassNotFoundException) {
                Logger.debugWithTag(TAG, "push runtime not found")
            } else {
                Logger.warnWithThrowable(TAG, "install push runtime failed", throwable)
            }
        }
    }

    /**
     * Returns false so callers can write runtime() ?: return refuse(...) in one expression.
     */
    private fun refuse(action: String): Boolean {
        Logger.warn(TAG, "${action}失败：推送运行时未注册")
        return false
    }
}
