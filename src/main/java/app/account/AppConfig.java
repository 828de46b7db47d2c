/*
 * Loads the SDK's app configuration once from an asset, preferring the encrypted app_config.enc
 * and falling back to plain app_config.json, and parses its JSON into a process-wide singleton
 * whose getters expose the values. The constructor sets defaults, init reads and decrypts the
 * text, and parseConfig overwrites a field only when its key is present or when it is read with an
 * explicit fallback. resolveChannelSource reads advertChannel, so it must run after init; it fills
 * the resolved media source and ad position that getResolvedChannel and getAdPosition return.
 * saveFirstSource and resolveChannelSource share the local_source preferences file and the static
 * first* fields.
 */
package app.account;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

import app.eventstore.EventEngine;
import channel.ChannelReader;
import log.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import security.ConfigDecryptor;
import security.ConfigSecurity;

public class AppConfig {

    /**
     * Created on first getInstance call and shared by every caller, including the pay URL getters,
     * which consult getInstance() rather than this.
     */
    private static AppConfig instance;
    public String qqAppId;
    public String wxAppId;
    /** Base URL of WeChat's OAuth API (token exchange and refresh); key wx_api_url. */
    private String wxApiUrl;
    /** Where the open SDK's tracking events are uploaded (app.eventstore); key open_event_upload_url. */
    private String openEventUploadUrl;

    private Context appContext;
    private String aiHelperId;
    private String aiHelperKey;
    private boolean aiHelperSupport;
    private String adPosition;
    private String adjustToken;
    private String advertApiChannel;
    private String advertChannel;
    private String advertChannelId;
    private String advertChannelKey;
    private String agreementUrl;
    private boolean apiAttribution;
    private String appId;
    private String appStore;
    private String appsflyerDevKey;
    private String baAppId;
    private String baAppKey;
    @Deprecated
    private String baServerUrl;
    private String overseasBrandUrl;
    private String channel;
    private String channelAppId;
    private String channelAppKey;
    private String channelMerchantId;
    private boolean showLoginTitle;
    private boolean awaitAgreement;
    private boolean cloudServerPackage;
    private int closePay;
    private int closeRegister;
    public String crashSightAppId;
    private String douyinClientKey;
    private boolean earth2Login;

    private String extraSource;
    private String privacyUrl;
    private String pushMiId;
    private String pushMiKey;
    private String pushMeizuId;
    private String pushMeizuKey;
    private String pushOppoId;
    private String pushOppoKey;
    private String pushMobAppKey;
    private String pushMobAppSecret;
    private final String localSourceName = "local_source";
    private boolean enableFloatBall;
    private boolean enableEmailLogin;
    private boolean verifyEmailCode;
    private String mediaSource;
    private String sdkChannel;
    private String seAppId;
    private String sourceChannel;
    private String taAppId;
    private String taServerUrl;
    private String localPhoneAppid;
    private boolean isDev;
    private String domesticBrandUrl;
    private boolean timeSyncFlag;
    private int timeSyncSecond;
    private String weiboAppKey;
    private String weiboRedirectUrl;
    private String weiboScope;
    private String taptapClientId;
    private String taptapClientToken;
    private String[] loginTypes;
    private boolean switchAccountRestart;
    private boolean isGuestLogin;
    private boolean isPasswordLogin;
    private boolean isFastLogin;
    private boolean isMobileLogin;
    private boolean isQqLogin;
    private boolean isWxLogin;
    private boolean isFacebookLogin;
    private boolean isGoogleLogin;
    private boolean isLandscape;
    private boolean onlyPhoneLogin;
    public boolean showRecentAccount;
    private String payCallbackUrl;
    private String payRefererUrl;
    private String payChannel;
    /**
     * A Boolean rather than a boolean, so it is null until parseConfig runs; isUseChannelAgreement
     * treats that null as false.
     */
    private Boolean useChannelAgreement;
    private boolean useUnityFragmentActivity;
    private String timeZone; // 默认东八区
    private String gdtUserActionSetId;
    private String gdtAppSecretKey;
    private String platformChannel;
    private String firebaseAppId;
    private String logUrl;
    private String facebookAppId;
    /**
     * Kept within 0..5 by the clamp in parseConfig; SdkManager.initApplication passes this and
     * logDesensitize on to Logger.
     */
    private int logDebug;
    private int logLevel;
    private boolean logDesensitize;
    private boolean isOverSea;
    private boolean isPayTest;
    /**
     * Set by init before the config is read, so init's body runs only once per process even if
     * reading fails.
     */
    private boolean initialized;
    /**
     * Static, so these values outlive any instance; resolveChannelSource reloads them from
     * preferences and saveFirstSource overwrites them with non-empty arguments.
     */
    private static String firstChannel = "";
    private static String firstPosition = "";
    private static String firstPackage = "";
    /**
     * Result of resolveChannelSource and empty until it runs; getAdPosition returns this, not the
     * raw ad_position value.
     */
    private String resolvedAdPosition;
    private String resolvedMediaSource;
    private boolean isMiniGameOpen;
    private boolean isOpenAuth;
    private boolean isReportActivate;

    /**
     * These defaults stay in effect for every key the config omits, and for all fields when the
     * asset cannot be read, decrypted or parsed. The TA server URL set here does not survive,
     * because parseConfig clears it and rebuilds it.
     */
    private AppConfig() {
        timeZone = "GMT+08";
        initialized = false;
        this.resolvedMediaSource = "";
        logUrl = "";
        sdkChannel = "";
        isDev = false;
        isGuestLogin = true;
        isPasswordLogin = true;
        isMobileLogin = true;
        isFastLogin = false;
        isQqLogin = false;
        isWxLogin = false;
        isGoogleLogin = true;
        isFacebookLogin = true;
        privacyUrl = "";
        channel = "";
        adPosition = "";
        mediaSource = "";
        appId = "1002";
        logDebug = 0;
        logLevel = 0;
        logDesensitize = true;
        isMiniGameOpen = false;
        isOverSea = false;
        isPayTest = false;
        closeRegister = 0;
        closePay = 0;
        timeZone = "GMT+08";
        timeSyncFlag = true;
        timeSyncSecond = 5 * 60;
        isReportActivate = false;
        domesticBrandUrl = "";
        overseasBrandUrl = "";
        localPhoneAppid = "";
        agreementUrl = "";
        isMiniGameOpen = false;
        useUnityFragmentActivity = false;
        showRecentAccount = false;
        crashSightAppId = "";
        switchAccountRestart = false;
        earth2Login = false;
        onlyPhoneLogin = false;
        sourceChannel = "";
        resolvedAdPosition = "";
        channelAppId = "1001";
        channelAppKey = "";
        channelMerchantId = "";
        taAppId = "";
        baAppKey = "";
        baAppId = "";
        facebookAppId = "";
        firebaseAppId = "";
        appsflyerDevKey = "";
        wxApiUrl = "https://api.weixin.qq.com";
        openEventUploadUrl = EventEngine.UPLOAD_URL;

        taServerUrl = "https://receiver-ta.studio.example";
        baServerUrl = "https://collect.studio.example";
        isOverSea = false;

    }

    /**
     * Lists only the root of the assets folder, so a file in a subfolder is not found; a null
     * listing counts as absent.
     */
    private boolean hasAsset(android.content.res.AssetManager assetManager, String assetName) throws IOException {
        String[] assets = assetManager.list("");
        if (assets == null) {
            return false;
        }
        for (String asset : assets) {
            if (assetName.equals(asset)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decrypts the encrypted asset with the context when it exists; only when it is absent is the
     * plain JSON read as UTF-8. If neither exists, opening app_config.json throws an IOException
     * that init catches and logs.
     */
    private String readConfigText(Context context) throws IOException, java.security.GeneralSecurityException {
        android.content.res.AssetManager assetManager = context.getAssets();
        if (hasAsset(assetManager, "app_config.enc")) {
            byte[] encryptedBytes = readAssetBytes(assetManager, "app_config.enc");
            return ConfigDecryptor.decrypt(encryptedBytes, context);
        }
        Logger.warn("AppConfig", "app_config.enc not found, fallback to legacy app_config.json");
        byte[] plainBytes = readAssetBytes(assetManager, "app_config.json");
        return new String(plainBytes, java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Copies the whole asset into memory in 4 KB chunks until read returns -1; try-with-resources
     * closes both streams even when a read throws.
     */
    private byte[] readAssetBytes(android.content.res.AssetManager assetManager, String assetName) throws IOException {
        try (java.io.InputStream inputStream = assetManager.open(assetName)) {
            try (java.io.ByteArrayOutputStream outputStream = new java.io.ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                return outputStream.toByteArray();
            }
        }
    }

    /**
     * Returns pay_referer_url when it is non-empty, otherwise one of two built-in hosts chosen by
     * isOverseas(). Before the config is parsed that flag is false, so the non-overseas host is
     * used.
     */
    public String getPayRefererHost() {
        if (payRefererUrl == null || payRefererUrl.isEmpty()) {
            if (getInstance().isOverseas()) {
                return "studiosdk.orchard.example";
            } else {
                return "studiosdk.studio.example";
            }
        } else {
            return payRefererUrl;
        }
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public String getPushMobAppKey() {
        return pushMobAppKey;
    }

    public String getPushMobAppSecret() {
        return pushMobAppSecret;
    }

    public String getSdkChannel() {
        return sdkChannel;
    }

    public String getSeAppId() {
        return seAppId;
    }

    public String getSourceChannel() {
        return sourceChannel;
    }

    public String getTaAppId() {
        return taAppId;
    }

    public String getTaServerUrl() {
        return taServerUrl;
    }

    public String getTaptapClientId() {
        return taptapClientId;
    }

    public String getTaptapClientToken() {
        return taptapClientToken;
    }

    /**
     * Defaults to 300 (5 * 60); time_sync_second replaces it as given, so zero or negative values
     * pass through unchecked.
     */
    public int getTimeSyncSecond() {
        return timeSyncSecond;
    }

    public String getWeiboAppKey() {
        return weiboAppKey;
    }

    public String getWeiboRedirectUrl() {
        return weiboRedirectUrl;
    }

    public String getWeiboScope() {
        return weiboScope;
    }

    public String getPlatformChannel() {
        return platformChannel;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getDomesticBrandUrl() {
        return domesticBrandUrl;
    }
    
    /**
     * Parse the app config JSON and apply its values, keeping defaults for missing keys.
     */
    private void parseConfig(StringBuilder sb) {

        // Cleared first so the fallback after the try block can tell whether ta_server_url
        // supplied a non-empty value; the constructor default is not kept.
        taServerUrl = "";
        try {
            // Malformed text throws here and nothing is applied. Later, any get call that meets a
            // value of the wrong type also throws and ends parsing at that key: fields already
            // assigned keep their parsed values, and all later ones keep their defaults.
            JSONObject config = new JSONObject(sb.toString());

            // enable_email_login 邮箱登录开关
            enableEmailLogin = config.optBoolean("enable_email_login", false);
            // verify_email_code 邮箱登录验证码开关
            verifyEmailCode = config.optBoolean("verify_email_code", true);

            aiHelperKey = config.optString("ai_helper_key");
            aiHelperId = config.optString("ai_helper_id");
            aiHelperSupport = config.optBoolean("ai_helper_support", true);
            isOpenAuth = config.optBoolean("is_open_auth", true);
            awaitAgreement = config.optBoolean("await_agreement", false);
            networkDiagnosis = config.optBoolean("network_diagnosis", false);

            // show_login_title 登录页面顶部标题栏是否展示。默认true。（可选）
            showLoginTitle = config.optBoolean("show_login_title", true);

            // advert_channel 投放系统（可选）
            advertChannel = config.optString("advert_channel","");
            advertChannelId = config.optString("advert_channel_id","");
            advertChannelKey = config.optString("advert_channel_key","");

            gdtUserActionSetId = config.optString("gdt_user_action_set_id","");
            gdtAppSecretKey = config.optString("gdt_app_secret_key","");
            // advert_api_channel 投放互联渠道（可选）
            advertApiChannel = config.optString("advert_api_channel","");

            // No fallback is given, so a missing enable_float_ball means false.
            enableFloatBall = config.optBoolean("enable_float_ball");

            // optString with no fallback returns an empty string for a missing key, so these
            // fields read as empty rather than null after the parse.
            adjustToken = config.optString("adjust_token");
            pushMiId = config.optString("push_mi_id");
            pushMiKey = config.optString("push_mi_key");
            pushMeizuId = config.optString("push_meizu_id");
            pushMeizuKey = config.optString("push_meizu_key");
            pushOppoId = config.optString("push_oppo_id");
            pushOppoKey = config.optString("push_oppo_key");
            pushMobAppKey = config.optString("push_mob_app_key");
            pushMobAppSecret = config.optString("push_mob_app_secret");
            douyinClientKey = config.optString("douyin_client_key");
            weiboAppKey = config.optString("weibo_app_key");
            weiboRedirectUrl = config.optString("weibo_redirect_url");
            weiboScope = config.optString("weibo_scope");
            taptapClientId = config.optString("taptap_client_id");
            taptapClientToken = config.optString("taptap_client_token");

            apiAttribution = config.optBoolean("api_attribution", false);

            // Explicit fallbacks mean the key wins when present and the fallback wins otherwise.
            // setGuestLogin and setPasswordLogin can override the result afterwards, but a setter
            // call made before init is overwritten here.
            isGuestLogin = config.optBoolean("enable_guest", true);
            isMobileLogin = config.optBoolean("enable_mobile_login", true);
            isPasswordLogin = config.optBoolean("enable_password_login", true);
            isQqLogin = config.optBoolean("enable_qq_login", false);
            isWxLogin = config.optBoolean("enable_wx_login", false);
            cloudServerPackage = config.optBoolean("cloud_server_package", false);
            earth2Login = config.optBoolean("earth2_login", false);
            isLandscape = config.optBoolean("is_landscape", true);
            switchAccountRestart = config.optBoolean("switch_account_restart", false);
            isFacebookLogin = config.optBoolean("enable_facebook_login", true);
            isGoogleLogin = config.optBoolean("enable_google_login", true);
            onlyPhoneLogin = config.optBoolean("only_phone_number_login", false);
            payCallbackUrl = config.optString("pay_callback_url", "");
            payRefererUrl = config.optString("pay_referer_url", "");
            seAppId = config.optString("se_app_id", "");

            payChannel = config.optString("pay_channel", "");

            // Read from the renralix_channel key. It falls back to "studio" when the key is missing.
            platformChannel = config.optString("renralix_channel", "studio");
            isReportActivate = config.optBoolean("is_report_activate", false);
            qqAppId = config.optString("qq_app_id");
            wxAppId = config.optString("wx_app_id");
            // Uses the field's current value as the fallback, so a missing key keeps the
            // constructor default.
            wxApiUrl = config.optString("wx_api_url", wxApiUrl);
            openEventUploadUrl = config.optString("open_event_upload_url", openEventUploadUrl);
            crashSightAppId = config.optString("crash_sight_app_id", "");
            // No fallback, so an absent show_recent_account gives false, the same as the
            // constructor default.
            showRecentAccount = config.optBoolean("show_recent_account");
            useChannelAgreement = config.optBoolean("use_channel_agreement", false);
            useUnityFragmentActivity = config.optBoolean("use_unity_fragment_activity", false);
            // loginTypes is replaced only by a non-empty array; a missing or empty login_type
            // leaves whatever it held before.
            JSONArray loginType = config.optJSONArray("login_type");
            if (loginType != null && loginType.length() > 0) {
                loginTypes = new String[loginType.length()];
                for (int i = 0; i < loginType.length(); i++) {
                    loginTypes[i] = loginType.getString(i);
                }
            }
            
            // 字符串类型
            if (config.has("sdk_channel")) {
                // From here on, has-then-get keeps the constructor default when a key is missing,
                // but get throws on a mismatched type, which stops the rest of the parse.
                this.sdkChannel = config.getString("sdk_channel");
            }
            if (config.has("channel")) {
                this.channel = config.getString("channel");
            }
            if (config.has("bamboo_url")) {
                this.overseasBrandUrl = config.getString("bamboo_url");
            }
            if (config.has("renralix_url")) {
                this.domesticBrandUrl = config.getString("renralix_url");
            }
            if (config.has("source_channel")) {
                this.sourceChannel = config.getString("source_channel");
            }
            if (config.has("media_source")) {
                this.mediaSource = config.getString("media_source");
            }
            if (config.has("ad_position")) {
                this.adPosition = config.getString("ad_position");
            }
            if (config.has("app_id")) {
                this.appId = config.getString("app_id");
            }
            if (config.has("channel_app_id")) {
                this.channelAppId = config.getString("channel_app_id");
            }
            if (config.has("channel_app_key")) {
                this.channelAppKey = config.getString("channel_app_key");
            }
            if (config.has("channel_merchant_id")) {
                this.channelMerchantId = config.getString("channel_merchant_id");
            }
            if (config.has("ta_app_id")) {
                this.taAppId = config.getString("ta_app_id");
            }
            if (config.has("ta_server_url")) {
                this.taServerUrl = config.getString("ta_server_url");
            }
            if (config.has("ba_app_key")) {
                this.baAppKey = config.getString("ba_app_key");
            }
            if (config.has("ba_app_id")) {
                this.baAppId = config.getString("ba_app_id");
            }
            if (config.has("ba_server_url")) {
                this.baServerUrl = config.getString("ba_server_url");
            }
            
            // 布尔类型
            if (config.has("is_over_sea")) {
                // Must be read before the fallback below, which uses it to pick the TA URL; if
                // parsing stops earlier, it stays false.
                this.isOverSea = config.getBoolean("is_over_sea");
            }
            if (config.has("is_pay_test")) {
                this.isPayTest = config.getBoolean("is_pay_test");
            }
            
            // 整数类型
            if (config.has("is_close_register")) {
                // isClosedRegister treats only 1 as closed, so values such as 2 or -1 leave
                // registration open.
                this.closeRegister = config.getInt("is_close_register");
            }
            if (config.has("is_close_pay")) {
                this.closePay = config.getInt("is_close_pay");
            }
            if (config.has("is_log_debug")) {
                // isLogDebug likewise treats only the value 1 as on.
                this.logDebug = config.getInt("is_log_debug");
            }

            // log_level, value range [0..5], default: 0
            int parsedLogLevel = config.optInt("log_level", 0);
            // Clamped into 0..5: 9 gives min(5, 9) = 5 and then max(0, 5) = 5, while -2 gives
            // max(0, -2) = 0. A missing or non-numeric value falls back to 0.
            this.logLevel = Math.max(0, Math.min(5, parsedLogLevel));

            // log_desensitize, default: true
            this.logDesensitize = config.optBoolean("log_desensitize", true);
            
            if (config.has("appsflyer_dev_key")) {
                this.appsflyerDevKey = config.getString("appsflyer_dev_key");
            }
            if (config.has("facebook_app_id")) {
                this.facebookAppId = config.getString("facebook_app_id");
            }
            if (config.has("firebase_app_id")) {
                this.firebaseAppId = config.getString("firebase_app_id");
            }
            if (config.has("log_url")) {
                this.logUrl = config.getString("log_url");
            }
            if (config.has("renralix_time_zone")) {
                // Stored exactly as given, with no check that it is a valid zone id.
                this.timeZone = config.getString("renralix_time_zone");
            }
            if (config.has("is_fast_login")) {
                this.isFastLogin = config.getBoolean("is_fast_login");
            }
            if (config.has("app_store")) {
                this.appStore = config.getString("app_store");
            }
            if (config.has("is_time_sync")) {
                this.timeSyncFlag = config.getBoolean("is_time_sync");
            }
            if (config.has("time_sync_second")) {
                this.timeSyncSecond = config.getInt("time_sync_second");
            }
            if (config.has("local_phone_appid")) {
                this.localPhoneAppid = config.getString("local_phone_appid");
            }
            if (config.has("is_dev")) {
                this.isDev = config.getBoolean("is_dev");
            }
            if (config.has("is_mini_game_open")) {
                this.isMiniGameOpen = config.getBoolean("is_mini_game_open");
            }
            if (config.has("agreement_url")) {
                this.agreementUrl = config.getString("agreement_url");
            }
            if (config.has("privacy_url")) {
                this.privacyUrl = config.getString("privacy_url");
            }
        } catch (JSONException e) {
            // Only JSONException is caught here. The fallback below still runs after a failed
            // parse, so taServerUrl always ends up non-empty.
            Logger.logUnhandled(e);
        }
        
        // Example: with ta_server_url absent and is_over_sea true, the field is still empty here
        // and gets the overseas receiver; with is_over_sea absent or false it gets the other one.
        // A non-empty configured value is kept.
        if (TextUtils.isEmpty(taServerUrl)) {
            if (isOverSea) {
                taServerUrl = "https://receiver.ta.orchard.example/";
            } else {
                taServerUrl = "https://receiver-ta.studio.example";
            }

        }
    }
    /**
     * The constructor is private, so this is the only way to obtain the instance; it is created on
     * the first call.
     */
    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * Sets the flag before reading, so a failed read or decrypt is not retried, and later calls
     * only log and return. On failure the constructor defaults remain in force.
     * ConfigSecurity.prepare receives the context before the text is read and decrypted.
     */
    public void init(Context context) {
        Logger.debugWithTag("AppConfig", "init: " + initialized);
        if (initialized) return;
        ConfigSecurity.prepare(context);
        initialized = true;
        appContext = context;

        try {
            // Wrapped in a StringBuilder only because parseConfig takes one.
            StringBuilder sb = new StringBuilder(readConfigText(context));
            parseConfig(sb);
        } catch (IOException e) {
            // Reached when neither asset can be opened, or when reading one fails.
            Logger.error("AppConfig", "app_config.enc not found, Please confirm that app config has been generated into assets");
            Logger.logUnhandled(e);
        } catch (java.security.GeneralSecurityException e) {
            Logger.error("AppConfig", "app_config.enc decrypt failed");
            Logger.logUnhandled(e);
        }
    }

    public boolean isApiAttribution() {
        return apiAttribution;
    }

    public boolean isClosedRegister() {
        return closeRegister == 1;
    }

    public boolean isCloudServerPackage() {
        return cloudServerPackage;
    }

    public boolean isGuestLogin() {
        return isGuestLogin;
    }

    public boolean isPasswordLogin() {
        return isPasswordLogin;
    }

    public boolean isQqLogin() {
        return isQqLogin;
    }

    public boolean isWxLogin() {
        return isWxLogin;
    }

    public String getWxApiUrl() {
        return wxApiUrl;
    }

    public String getOpenEventUploadUrl() {
        return openEventUploadUrl;
    }

    public boolean isFloatBallEnabled() {
        return enableFloatBall;
    }

    /**
     * False with the default app id 1002; true only when app_id is exactly the string 1037.
     */
    public boolean isAppId1037() {
        return "1037".equals(appId);
    }

    public void setGuestLogin(boolean z) {
        isGuestLogin = z;
    }

    public boolean isLandscape() {
        return isLandscape;
    }
    public void setPasswordLogin(boolean z) {
        isPasswordLogin = z;
    }
    public boolean isLogDebug() {
        return logDebug == 1;
    }

    /**
     * Returns the position chosen by resolveChannelSource, which is empty until that method runs,
     * not the raw ad_position.
     */
    public String getAdPosition() {
        return resolvedAdPosition;
    }

    /**
     * 是否脱敏日志中的敏感信息，默认 true
     */
    public boolean isLogDesensitize() {
        return logDesensitize;
    }

    public String getAdjustToken() {
        return adjustToken;
    }
    public boolean isOverseas() {
        return isOverSea;
    }
    public String getAdvertApiChannel() {
        return advertApiChannel;
    }
    public boolean isPayTest() {
        return isPayTest;
    }
    public String getAdvertChannel() {
        return advertChannel;
    }
    public boolean isShowLoginTitle() {
        return showLoginTitle;
    }
    public String getAdvertChannelId() {
        return advertChannelId;
    }
    public boolean isSwitchAccountRestart() {
        return switchAccountRestart;
    }
    public String getAgreementUrl() {
        return agreementUrl;
    }
    public boolean isUseChannelAgreement() {
        // Boolean.TRUE.equals maps both null (before parsing) and false to false.
        return Boolean.TRUE.equals(useChannelAgreement);
    }
    public String getAppId() {
        return appId;
    }
    public boolean isUseUnityFragmentActivity() {
        return useUnityFragmentActivity;
    }
    public String getAppsflyerDevKey() {
        return appsflyerDevKey;
    }
    public boolean isOnlyPhoneLogin() {
        return onlyPhoneLogin;
    }
    public String getOverseasBrandUrl() {
        return overseasBrandUrl;
    }
    public String getChannel() {
        return channel;
    }
    public String getChannelAppId() {
        return channelAppId;
    }
    public String getChannelAppKey() {
        return channelAppKey;
    }

    /**
     * Does nothing until init has stored the context. Each non-empty argument updates its static
     * field and is written under its own key with apply, which writes to disk asynchronously.
     * Empty or null arguments leave the stored value unchanged.
     */
    public void saveFirstSource(String channel, String position, String apkPath) {
        if (appContext == null) return;
        android.content.SharedPreferences sp = appContext.getSharedPreferences("local_source", Context.MODE_PRIVATE);
        if (!TextUtils.isEmpty(channel)) {
            firstChannel = channel;
            sp.edit().putString("first_channel", channel).apply();
        }
        if (!TextUtils.isEmpty(position)) {
            firstPosition = position;
            sp.edit().putString("first_position", position).apply();
        }
        if (!TextUtils.isEmpty(apkPath)) {
            firstPackage = apkPath;
            sp.edit().putString("first_package", apkPath).apply();
        }
    }

    /**
     * Chooses media source and ad position independently, each from the first non-empty of three
     * sources: the value saved under media_source or ad_position in local_source preferences, then
     * the channel file, then the config value. The channel file is read only when advert_channel
     * is "package". This method also reloads the first* statics from preferences.
     */
    public void resolveChannelSource(Context context) {
        android.content.SharedPreferences sp = context.getSharedPreferences("local_source", Context.MODE_PRIVATE);
        String spSource = sp.getString("media_source", "");
        String spPosition = sp.getString("ad_position", "");

        firstChannel = sp.getString("first_channel", "");
        firstPosition = sp.getString("first_position", "");
        firstPackage = sp.getString("first_package", "");

        String fileSource = "";
        String filePosition = "";

        if ("package".equals(advertChannel)) {
            String raw = ChannelReader.readChannel(context);
            if (raw != null) {
                // Example: "abc__12" gives source abc and position 12, and "a__b__c" uses only a
                // and b. "__12" gives an empty source, which falls through to the config value.
                // "abc__" loses its trailing empty part, so it has one piece and becomes position
                // abc.
                String[] parts = raw.split("__");
                if (parts.length >= 2) {
                    fileSource = parts[0];
                    filePosition = parts[1];
                } else {
                    // 无分隔符时整串作为投放位置
                    filePosition = raw;
                }
            }
        }

        if (!spSource.equals("")) {
            resolvedMediaSource = spSource;
        } else if (!fileSource.equals("")) {
            resolvedMediaSource = fileSource;
        } else {
            resolvedMediaSource = mediaSource;
        }

        if (!spPosition.equals("")) {
            resolvedAdPosition = spPosition;
        } else if (!filePosition.equals("")) {
            resolvedAdPosition = filePosition;
        } else {
            resolvedAdPosition = adPosition;
        }
    }
    public void setAdvertApiChannel(String str) {
        advertApiChannel = str;
    }
    public String getDouyinClientKey() {
        return douyinClientKey;
    }
    /**
     * Changes the "package" check in resolveChannelSource, so it only takes effect the next time
     * that method runs.
     */
    public void setAdvertChannel(String str) {
        advertChannel = str;
    }
    public void setAdvertChannelId(String str) {
        advertChannelId = str;
    }
    public boolean isDev() {
        return isDev;
    }
    public void setExtraSource(String str) {
        extraSource = str;
    }
    public boolean isTimeSync() {
        return timeSyncFlag;
    }
    public void setSourceChannel(String str) {
        sourceChannel = str;
    }
    public String getLocalPhoneAppId() {
        return localPhoneAppid;
    }
    public int getLogLevel() {
        return logLevel;
    }
    public String getLogUrl() {
        return logUrl;
    }
    /**
     * Returns the resolved media source, not the channel key, and is empty until
     * resolveChannelSource runs.
     */
    public String getResolvedChannel() {
        return resolvedMediaSource;
    }
    public String getExtraSource() {
        return extraSource;
    }
    /**
     * Uses the same fallback as getPayRefererHost: a non-empty pay_callback_url wins, otherwise
     * one of two built-in pages is chosen by isOverseas().
     */
    public String getPayCallbackUrl() {
        if (payCallbackUrl == null || payCallbackUrl.isEmpty()) {
            if (getInstance().isOverseas()) {
                return "https://sdk-wv.studio.example/#/orchardPay/return/StudioPayment";
            } else {
                return "https://sdk-wv.studio.example/payReturnV2.html";
            }
        } else {
            return payCallbackUrl;
        }
    }
    /**
     * Filled by parseConfig from network_diagnosis, and false when the key is missing.
     */
    private boolean networkDiagnosis;
}
