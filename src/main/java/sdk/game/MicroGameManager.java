/*
 * Picks which mini-game platform bridge, if any, the game runs on and builds the channel client
 * and package handler for it, as a process-wide singleton. init probes first for an override, then
 * for the Tencent channel class, then for the Kapai library, and chooses a cloud or a local client
 * from AppConfig. Once a run has detected a mini-game, a persisted "IsMicroGame" flag lets later
 * runs without the platform recognise the package. syncConfig relies on init having run first,
 * since both the flag and the application come from it. ChannelClient gives every SDK call a
 * default that only logs a warning.
 */
package sdk.game;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import app.account.AppConfig;
import app.cps.JsonHelper;
import app.cps.PrefsStore;

import log.Logger;

import com.welnevia.cloud.cloud.CloudClient;
import com.welnevia.cloud.cloud.CloudSender;

import model.OrderInfo;
import model.RoleInfo;

import java.util.List;

import org.json.JSONObject;

import sdk.bridge.ClientSender;
import sdk.bridge.SdkInitializer;

import transport.CloudTransport;
import microplatform.KapaiPlatform;
import microplatform.TencentPlatform;

import callback.Callback;
import callback.ConfigProvider;

public class MicroGameManager {
    private static MicroGameManager instance;
    private CloudTransport platform;
    /**
     * Static, unlike handler, and typed as ChannelClient, so both CloudSender and ClientSender can
     * be stored here; init rebuilds the pair whenever either one is null.
     */
    private static ChannelClient client;
    private boolean initialized;
    private PackageHandler handler;
    /**
     * 是否为小游包，默认false
     */
    public boolean microGame;

    public OrderInfo lastOrder;

    public RoleInfo lastRole;

    public Application application;

    public Callback<Void> pendingTask;

    public ConfigProvider config;

    /**
     * When set before init, this transport wins over class probing, and microGame becomes true
     * even if neither platform library is present.
     */
    public CloudTransport platformOverride;

    private MicroGameManager() {}

    /**
     * Builds the instance lazily on the first call; the lock is taken only while instance is still
     * null, and the second null check stops two racing threads from each building one.
     */
    public static MicroGameManager getInstance() {
        if (instance == null){
            synchronized (MicroGameManager.class) {
                if (instance == null){
                    instance = new MicroGameManager();
                }
            }
        }
        return instance;
    }

    /**
     * Order of preference is override, then TencentPlatform, then KapaiPlatform; null means a
     * plain package, and each call returns a new platform object.
     */
    private CloudTransport resolvePlatform() {
        if (platformOverride != null) {
            return platformOverride;
        }
        // 腾讯小游戏
        if (hasWdChannel()) {
            return new TencentPlatform();
        }
        if (hasCmcLib()) {
            return new KapaiPlatform();
        }
        return null;
    }

    /**
     * Null until init has built a client, and null as well when the client is not a CloudSender,
     * which is built only when isCloudService() was true at init.
     */
    public static CloudSender getClient() {
        return client instanceof CloudSender ? (CloudSender) client : null;
    }

    public static boolean isCloudService() {
        return AppConfig.getInstance().isCloudServerPackage();
    }


    /**
     * Tests only whether the class can be loaded by name; nothing from the library is run here.
     */
    private boolean hasCmcLib() {
        Class<?> cmc;
        try {
            cmc = Class.forName("com.kapai.cmclib.MsgManager");
        } catch (ClassNotFoundException ignored) {
            cmc = null;
        }
        return cmc != null;
    }

    private boolean hasWdChannel() {
        Class<?> wd;
        try {
            wd = Class.forName("com.tencent.wdminisdk.WDDataChannel");
        } catch (ClassNotFoundException ignored) {
            wd = null;
        }
        return wd != null;
    }

    public PackageHandler getHandler() {
        return handler;
    }

    /**
     * Later calls return at once, even if the context or config differs.
     */
    public void init(final Activity context, final ConfigProvider config) {
        if (initialized){
            return;
        }
        // The flag is raised before any work, so an init that throws part way is not retried by a
        // later call.
        initialized = true;
        application = context.getApplication();
        this.config = config;
        // This call only decides microGame; the platform that is kept comes from the second
        // resolvePlatform call below.
        microGame = resolvePlatform() != null;
        if (microGame) {
            // Only ever written as true, so once a run has found a platform, later runs without
            // one still see the stored flag through loadMicroGameFlag.
            PrefsStore.putBooleanFrom(application, "IsMicroGame", true);
        }

        if (client == null || handler == null) {
            platform = resolvePlatform();
            if (platform != null) {
                    if (isCloudService()){
                        platform.init(context);
                        client = new CloudSender(platform);
                        handler = new CloudClient(platform, context);
                    }else{

                        // The same ClientSender instance is both the stored client and the sender
                        // inside the SdkInitializer handler, whereas the cloud branch gives
                        // CloudClient the platform and context instead.
                        platform.init(context);
                        ClientSender sender = new ClientSender(platform);
                        client = sender;
                        handler = new SdkInitializer(platform, sender);
                    }

            }
        }
        // The first match wins: a detected platform beats cloud service, which beats the stored
        // flag. For example, a non-cloud run without the platform but with "IsMicroGame" stored
        // from an earlier run gets "CloudFullPackage".
        if (microGame) {
            AppConfig.getInstance().setExtraSource("MicroPackage");
        }else if (isCloudService()) {
            AppConfig.getInstance().setExtraSource("CloudServicePackage");
        }else if (loadMicroGameFlag()){
            AppConfig.getInstance().setExtraSource("CloudFullPackage");
        }
        else {
            AppConfig.getInstance().setExtraSource("GeneralPackage");
        }
    }

    /**
     * On a mini-game run this saves the four channel values from AppConfig as JSON; on a later run
     * known only by the stored flag, it writes them back into AppConfig.
     */
    public void syncConfig(){
        if (isMicroGame()) {
            String sourceChannel = AppConfig.getInstance().getSourceChannel();
            String advertChannel = AppConfig.getInstance().getAdvertChannel();
            String advertChannelId = AppConfig.getInstance().getAdvertChannelId();
            String advertApiChannel = AppConfig.getInstance().getAdvertApiChannel();

            JsonHelper json = new JsonHelper();
            json.putString("sourceChannel",sourceChannel);
            json.putString("advertChannel",advertChannel);
            json.putString("advertChannelId",advertChannelId);
            json.putString("advertApiChannel",advertApiChannel);

            PrefsStore.putStringFrom(application, "MicroGameConfig", json.toString());
        }else if (loadMicroGameFlag()) {
            String microGameConfig = PrefsStore.getStringFrom(application, "MicroGameConfig", "");
            // The default "" fails this test, so nothing is applied when no config was ever saved;
            // each value below is applied only when it is non-empty, which keeps what AppConfig
            // already holds for missing keys.
            if (microGameConfig.length()>1) {
                JsonHelper json = new JsonHelper(microGameConfig);
                String sourceChannel = json.getString("sourceChannel");
                String advertChannel = json.getString("advertChannel");
                String advertChannelId = json.getString("advertChannelId");
                String advertApiChannel = json.getString("advertApiChannel");
                if (!TextUtils.isEmpty(sourceChannel)) {
                    AppConfig.getInstance().setSourceChannel(sourceChannel);
                }
                if (!TextUtils.isEmpty(advertChannel)) {
                    AppConfig.getInstance().setAdvertChannel(advertChannel);
                }
                if (!TextUtils.isEmpty(advertChannelId)) {
                    AppConfig.getInstance().setAdvertChannelId(advertChannelId);
                }
                if (!TextUtils.isEmpty(advertApiChannel)) {
                    AppConfig.getInstance().setAdvertApiChannel(advertApiChannel);
                }
            }
        }
    }

    /**
     * Returns false on a run that is itself a mini-game and before init has set application; the
     * stored flag is read only for a non-mini-game run after init.
     */
    public boolean loadMicroGameFlag() {
        if (!microGame && application != null)
            return PrefsStore.getBooleanFrom(application, "IsMicroGame", false);
        return false;
    }

    /**
     * 是否是小游戏
     * @return 如果时小游戏包返回true，否则false
     */
    public boolean isMicroGame() {
        return microGame;
    }

    public interface PackageHandler {

    }

    /**
     * The SDK calls a client built at init can take. A call the client does not offer is logged
     * and ignored; the queries then answer "" or 0.
     */
    public interface ChannelClient {
        default void taUserAppend(JSONObject property) { notOffered(this, "taUserAppend"); }
        default void taUserDelete() { notOffered(this, "taUserDelete"); }
        default void taUserSet(JSONObject property) { notOffered(this, "taUserSet"); }
        default void taUserSetOnce(JSONObject property) { notOffered(this, "taUserSetOnce"); }
        default void taUserUnset(String[] properties) { notOffered(this, "taUserUnset"); }
        default void taUserUniqAppend(JSONObject property) { notOffered(this, "taUserUniqAppend"); }
        default void taUserAdd(JSONObject property) { notOffered(this, "taUserAdd"); }
        default void taEvent(String eventName, JSONObject properties) {
            notOffered(this, "taEvent");
        }
        default void taLogin(String accountId) { notOffered(this, "taLogin"); }
        default void taLogout() { notOffered(this, "taLogout"); }
        default void setSuperProperties(JSONObject properties) {
            notOffered(this, "setSuperProperties");
        }
        default void userCenter() { notOffered(this, "userCenter"); }
        default void markLoggedOut(boolean needSwitchAccount) { notOffered(this, "markLoggedOut"); }
        default void appStoreComment() { notOffered(this, "appStoreComment"); }
        default void cancelNotification(List<Integer> notifyIds) {
            notOffered(this, "cancelNotification");
        }
        default void showNotification(int notifyId, int delayed, String largeIconPath, String title,
                                      String message) { notOffered(this, "showNotification"); }
        default void customServer() { notOffered(this, "customServer"); }
        default void exit() { notOffered(this, "exit"); }
        default void deviceNotch() { notOffered(this, "deviceNotch"); }
        default void getExtend(String modName) { notOffered(this, "getExtend"); }
        default void flush() { notOffered(this, "flush"); }
        default void login(int accountType) { notOffered(this, "login"); }
        default void logout(boolean needSwitchAccount) { notOffered(this, "logout"); }
        default void openAppStore() { notOffered(this, "openAppStore"); }
        default void openPage(int type, String target) { notOffered(this, "openPage"); }
        default void pay(OrderInfo orderInfo, RoleInfo roleInfo) { notOffered(this, "pay"); }
        default void setRoleInfo(RoleInfo roleInfo, int status) { notOffered(this, "setRoleInfo"); }
        default String getChannelCode() { notOffered(this, "getChannelCode"); return ""; }
        default int getSdkType() { notOffered(this, "getSdkType"); return 0; }
        default int getTotalPssMb() { notOffered(this, "getTotalPssMb"); return 0; }
        default String getSessionId() { notOffered(this, "getSessionId"); return ""; }
    }

    /**
     * For example, calling pay on a client that does not override it logs "pay is not offered by "
     * followed by the client's simple class name, under the MicroGameManager tag.
     */
    private static void notOffered(ChannelClient client, String call) {
        Logger.warn("MicroGameManager",
                call + " is not offered by " + client.getClass().getSimpleName());
    }

}
