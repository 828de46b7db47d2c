/*
 * Works out the app's CPS channel details once, caches them in memory and persists them in
 * SharedPreferences. getCpsInfo or initCpsInfo triggers loadCpsInfo, which probes for optional
 * advert classes, builds fresh values from a properties entry inside the APK plus optional SDK
 * bridges, merges them with the saved values, then saves or clears the prefs. The merged result
 * becomes cachedCpsInfo, which putCpsParams and getCachedInfo read afterwards. The static helpers
 * parseIsAd, extractChannelId, normalizeHumChannel and mergeCpsInfo are pure string or object
 * functions with no shared state.
 */
package app.cps;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import log.Logger;

/**
 * CPS 信息工具类
 *
 * 从 APK 内的渠道配置 properties 读取渠道信息，并与本地 SharedPreferences 中保存的值合并。
 */
public final class CpsInfoUtil {
    /**
     * Only static members exist, so instantiation is blocked.
     */
    private CpsInfoUtil() {}

    /**
     * Set only after cachedCpsInfo has been assigned, so a thread that sees true also sees the
     * loaded value through the volatile write order.
     */
    private static volatile boolean cpsInitialized = false;

    /**
     * 初始化 CPS 信息
     *
     * @param context Context（内部会用 applicationContext）
     */
    public static void initCpsInfo(Context context) {
        // A null context leaves both the cache and the initialized flag untouched, so a later call
        // with a real context can still load.
        Context app = getAppContext(context);
        if (app == null) {
            return;
        }
        // loadCpsInfo never returns null, because both merge paths yield a built or copied object,
        // so the logging getters below are safe to call.
        cachedCpsInfo = loadCpsInfo(app);
        Logger.info(TAG, "cachedCpsInfo cps=" + cachedCpsInfo.getCps()
                + ", cpsGroup=" + cachedCpsInfo.getCpsGroup()
                + ", cpsGroupSub=" + cachedCpsInfo.getCpsGroupSub()
                + ", rCps=" + cachedCpsInfo.getRCps()
                + ", rCpsGroup=" + cachedCpsInfo.getRCpsGroup()
                + ", bytedanceInstalled=" + cachedCpsInfo.getBytedanceInstalled()
                + ", reyunInstalled=" + cachedCpsInfo.getReyunInstalled());
        cpsInitialized = true;
    }

    /**
     * 获取当前缓存的 CPS 信息（不触发初始化）。
     *
     * @return 缓存的 CPS 信息
     */
    public static ChannelInfo getCachedInfo() {
        // Before any initialization this returns the shared all-empty instance with both install
        // flags at 0, never null.
        return cachedCpsInfo;
    }

    /**
     * 获取 CPS 信息（保证已初始化）
     *
     * @param context Context
     * @return ChannelInfo
     */
    public static ChannelInfo getCpsInfo(Context context) {
        // There is no lock, so two threads may both run the load; each writes an equivalent
        // result, so the last write wins harmlessly. If the context is null and nothing was loaded
        // yet, the empty instance is returned.
        if (!cpsInitialized) {
            initCpsInfo(context);
        }
        return cachedCpsInfo;
    }

    /**
     * 将非空的 cps_group、cps、cps_group_sub 写入请求参数。
     *
     * @param context Context
     * @param params  请求参数，为 null 时不处理
     */
    public static void putCpsParams(Context context, JsonHelper params) {
        if (params == null) {
            return;
        }
        ChannelInfo info = getCpsInfo(context);
        String cpsGroup = info.getCpsGroup();
        String cps = info.getCps();
        String cpsGroupSub = info.getCpsGroupSub();
        // When all three values are empty the params object is left exactly as it was; otherwise
        // each non-empty value is added under its own key and empty ones are skipped.
        if (cpsGroup.isEmpty() && cps.isEmpty() && cpsGroupSub.isEmpty()) {
            return;
        }
        if (!cpsGroup.isEmpty()) {
            params.putString("cps_group", cpsGroup);
        }
        if (!cps.isEmpty()) {
            params.putString("cps", cps);
        }
        if (!cpsGroupSub.isEmpty()) {
            params.putString("cps_group_sub", cpsGroupSub);
        }
    }

    /**
     * 是否 CPS 渠道
     *
     * @param cpsId 归因结果 id（如 tt_119），可为 null
     * @return true=是 CPS 渠道；false=非 CPS 渠道
     */
    public static Boolean isCpsChannel(String cpsId) {
        // Trimming and lowercasing with a fixed locale makes the check case-insensitive, for
        // example " TT " becomes "tt", which is in AD_CHANNELS and yields true. An id such as
        // "tt_119" is not in the list and yields false, since the match is on the whole string.
        String id = trimOrEmpty(cpsId).toLowerCase(Locale.US);
        if (id.isEmpty()) {
            return Boolean.FALSE;
        }
        return AD_CHANNELS.contains(id);
    }

    /**
     * 检查可选广告类是否已经编译进宿主。
     *
     * @param className 完整类名
     * @return true=宿主已包含该类
     */
    private static boolean isAdvertClassAvailable(String className) {
        // Passing false as the initialize argument loads the class without running its static
        // initializers, so probing has no side effects in the optional SDK.
        try {
            ClassLoader classLoader = CpsInfoUtil.class.getClassLoader();
            if (classLoader == null) {
                // Falls back to the thread's context loader when this class reports no loader.
                Class.forName(className, false, Thread.currentThread().getContextClassLoader());
            } else {
                Class.forName(className, false, classLoader);
            }
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        } catch (LinkageError error) {
            Logger.warn(TAG, "Optional advert class unavailable: " + className + ", error=" + error);
            return false;
        }
    }

    /**
     * 获取 applicationContext，取不到时退回传入的 context。
     *
     * @param context 调用方传入的上下文
     * @return applicationContext 或原 context；若 context 为 null 则返回 null
     */
    private static Context getAppContext(Context context) {
        if (context == null) {
            return null;
        }
        Context appContext = context.getApplicationContext();
        // Prefers the application context so the cached data is not tied to a short-lived
        // component.
        return appContext != null ? appContext : context;
    }

    /**
     * 将字符串做 null 安全处理。
     *
     * @param value 原始字符串
     * @return null -> ""；其他值做 trim 后返回
     */
    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * 从本地 SharedPreferences 读取已保存的 CPS 字段。
     *
     * @param prefs 本地 SharedPreferences
     * @param bytedanceInstalled 字节广告类是否存在（1/0）
     * @param reyunInstalled Reyun 广告类是否存在（1/0）
     * @return 已保存的 CPS 信息
     */
    private static ChannelInfo readCpsInfo(SharedPreferences prefs, int bytedanceInstalled, int reyunInstalled) {
        // Without prefs the result has empty strings but still carries the current install flags,
        // which are never persisted and always come from the live class probe.
        if (prefs == null) {
            return new ChannelInfo("", "", "", "", "", bytedanceInstalled, reyunInstalled);
        }
        return new ChannelInfo(
                trimOrEmpty(prefs.getString(KEY_CPS_INFO_CPS, "")),
                trimOrEmpty(prefs.getString(KEY_CPS_INFO_CPS_GROUP, "")),
                trimOrEmpty(prefs.getString(KEY_CPS_INFO_CPS_GROUP_SUB, "")),
                trimOrEmpty(prefs.getString(KEY_CPS_INFO_R_CPS, "")),
                trimOrEmpty(prefs.getString(KEY_CPS_INFO_R_CPS_GROUP, "")),
                bytedanceInstalled,
                reyunInstalled
        );
    }

    /**
     * 将 CPS 信息保存到本地 SharedPreferences，cpsGroup 为空时不保存。
     *
     * @param prefs 本地 SharedPreferences
     * @param cpsInfo 要保存的 CPS 信息
     */
    private static void saveCpsInfo(SharedPreferences prefs, ChannelInfo cpsInfo) {
        if (prefs == null || cpsInfo == null) {
            return;
        }
        // A blank group means nothing worth keeping, so the prefs are left as they are;
        // loadCpsInfo clears them separately in that case.
        if (trimOrEmpty(cpsInfo.getCpsGroup()).isEmpty()) {
            return;
        }
        // apply() writes asynchronously, so a read made right after this in the same process sees
        // the in-memory edit but the disk file may lag.
        prefs.edit()
                .putString(KEY_CPS_INFO_CPS, trimOrEmpty(cpsInfo.getCps()))
                .putString(KEY_CPS_INFO_CPS_GROUP, trimOrEmpty(cpsInfo.getCpsGroup()))
                .putString(KEY_CPS_INFO_CPS_GROUP_SUB, trimOrEmpty(cpsInfo.getCpsGroupSub()))
                .putString(KEY_CPS_INFO_R_CPS, trimOrEmpty(cpsInfo.getRCps()))
                .putString(KEY_CPS_INFO_R_CPS_GROUP, trimOrEmpty(cpsInfo.getRCpsGroup()))
                .apply();
    }

    /**
     * 复制 source 的字段（trim 后），安装标记取自 fallback。
     *
     * @param source 字段来源，为 null 时字段均为空
     * @param fallback 安装标记来源，为 null 时均为 0
     * @return 复制后的对象
     */
    private static ChannelInfo copyCpsInfo(ChannelInfo source, ChannelInfo fallback) {
        // The install flags are taken from fallback because they reflect the classes present now,
        // not whatever the source object carried.
        int bytedanceInstalled = fallback == null ? 0 : fallback.getBytedanceInstalled();
        int reyunInstalled = fallback == null ? 0 : fallback.getReyunInstalled();
        if (source == null) {
            return new ChannelInfo("", "", "", "", "", bytedanceInstalled, reyunInstalled);
        }
        return new ChannelInfo(
                trimOrEmpty(source.getCps()),
                trimOrEmpty(source.getCpsGroup()),
                trimOrEmpty(source.getCpsGroupSub()),
                trimOrEmpty(source.getRCps()),
                trimOrEmpty(source.getRCpsGroup()),
                bytedanceInstalled,
                reyunInstalled
        );
    }

    /**
     * 合并本地已保存的 CPS 信息与本次读取的新值：cpsGroup 相同、旧 cps 非空且新 rCps 为空时沿用旧值。
     *
     * @param current 本地已保存的值
     * @param next 本次读取到的新值
     * @return 实际应写入缓存的值
     */
    static ChannelInfo mergeCpsInfo(ChannelInfo current, ChannelInfo next) {
        // A null next produces all-empty fields with both flags at 0, since copyCpsInfo receives a
        // null fallback.
        if (next == null) {
            return copyCpsInfo(EMPTY_CPS_INFO, next);
        }
        // A blank group in next with a blank cps collapses to empty fields keeping next's flags; a
        // blank group with a non-empty cps is returned unchanged.
        if (trimOrEmpty(next.getCpsGroup()).isEmpty()) {
            if (trimOrEmpty(next.getCps()).isEmpty()) {
                return copyCpsInfo(EMPTY_CPS_INFO, next);
            }
            return next;
        }
        if (current == null) {
            return next;
        }
        String currentCpsGroup = trimOrEmpty(current.getCpsGroup());
        String nextCpsGroup = trimOrEmpty(next.getCpsGroup());
        String currentCps = trimOrEmpty(current.getCps());
        String nextRCps = trimOrEmpty(next.getRCps());
        // Example: saved getCpsGroup() "tt_119" and getCps() "tt", fresh getCpsGroup() "tt_119"
        // with getRCps() "" keeps the saved strings, paired with the fresh install flags. A
        // different group or a non-empty fresh getRCps() makes next win.
        if (currentCpsGroup.equals(nextCpsGroup) && !currentCps.isEmpty() && nextRCps.isEmpty()) {
            return copyCpsInfo(current, next);
        }
        return next;
    }

    /**
     * 规范化字节系渠道值。
     *
     * @param humChannel HumSdkBridge 返回的渠道值
     * @return 规范化后的渠道值，bytedance_hume 视为空
     */
    static String normalizeHumChannel(String humChannel) {
        String channel = trimOrEmpty(humChannel);
        // The single literal checked here, in any letter case, is mapped to empty so callers treat
        // it like no channel at all.
        if ("bytedance_hume".equalsIgnoreCase(channel)) {
            return "";
        }
        return channel;
    }

    /**
     * 解析 biligame_package_info.json 文本中的 is_ad 字段。
     *
     * @param jsonText biligame_package_info.json 的文本内容
     * @return true=is_ad 为 true
     */
    static boolean parseIsAd(String jsonText) {
        String content = trimOrEmpty(jsonText);
        if (content.isEmpty()) {
            return false;
        }
        Matcher matcher = AD_FLAG_PATTERN.matcher(content);
        // find() takes the first match anywhere in the text; the pattern is case-insensitive and
        // parseBoolean ignores case, so "TRUE" yields true, while a missing key or text yields
        // false.
        return matcher.find() && Boolean.parseBoolean(matcher.group(1));
    }

    /**
     * 从带前缀的渠道值里提取渠道前缀（tt/xt/zb）。
     *
     * @param channel 渠道原始值，例如 tt_119
     * @return 小写的渠道前缀，无法识别时返回空字符串
     */
    public static String extractChannelId(String channel) {
        if (channel == null) {
            return "";
        }
        String trimmed = channel.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        // matches() requires the whole trimmed string to fit, so "TT_119" gives "tt", but "tt_" or
        // "tt_1a" gives "" because at least one digit must follow and nothing else may.
        Matcher matcher = CHANNEL_PATTERN.matcher(trimmed);
        if (!matcher.matches()) {
            return "";
        }
        return matcher.group(1).toLowerCase(Locale.US);
    }

    /**
     * 从 APK 内读取文本文件（按行拼接，不保留换行）。
     *
     * @param context 应用上下文
     * @param assetName APK 内的文件路径
     * @return 文本内容，读取失败时返回空字符串
     */
    private static String readAssetText(Context context, String assetName) {
        if (context == null || assetName == null) {
            return "";
        }
        // The entry is read straight from the installed APK file at getPackageCodePath, so its
        // path must include the "assets/" prefix.
        try (ZipFile zipFile = new ZipFile(context.getPackageCodePath())) {
            ZipEntry entry = zipFile.getEntry(assetName);
            if (entry == null || entry.isDirectory()) {
                return "";
            }
            try (InputStream inputStream = new BufferedInputStream(zipFile.getInputStream(entry));
                 BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                StringBuilder content = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators; this is harmless for parseIsAd because
                    // its pattern only needs optional whitespace around the colon.
                    content.append(line);
                }
                return content.toString();
            }
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * 判断 B 站包是否为广告包（读取 assets/biligame_package_info.json 的 is_ad）。
     *
     * @param context 应用上下文
     * @return true=广告包
     */
    private static boolean isBilibiliAd(Context context) {
        return parseIsAd(readAssetText(context, "assets/biligame_package_info.json"));
    }

    /** 渠道值格式：前缀(tt/xt/zb)_数字，如 tt_119 */
    private static final Pattern CHANNEL_PATTERN = Pattern.compile("^(tt|xt|zb)_(\\d+)$", Pattern.CASE_INSENSITIVE);
    /** 解析 `biligame_package_info.json` 里的广告包标记 */
    private static final Pattern AD_FLAG_PATTERN = Pattern.compile("\"is_ad\"\\s*:\\s*(true|false)", Pattern.CASE_INSENSITIVE);
    /** CPS 渠道白名单 */
    private static final List<String> AD_CHANNELS = Arrays.asList(
            "tt", "gdt", "ks", "bilibilimkt", "weibo", "zhihu", "douyu", "hupu", "music163", "baidu", "youdao");
    /**
     * Declared before cachedCpsInfo so it is already assigned when that field's initializer runs;
     * static fields are initialized in textual order.
     */
    private static final ChannelInfo EMPTY_CPS_INFO = new ChannelInfo("", "", "", "", "", 0, 0);

    /** 缓存的 CPS 信息 */
    private static volatile ChannelInfo cachedCpsInfo = EMPTY_CPS_INFO;

    private static final String TAG = "CpsInfoUtil";
    private static final String KEY_CPS_INFO_CPS = "cps_info_cps";
    private static final String KEY_CPS_INFO_CPS_GROUP = "cps_info_cps_group";
    private static final String KEY_CPS_INFO_CPS_GROUP_SUB = "cps_info_cps_group_sub";
    private static final String KEY_CPS_INFO_R_CPS = "cps_info_r_cps";
    private static final String KEY_CPS_INFO_R_CPS_GROUP = "cps_info_r_cps_group";

    /**
     * 清理本地保存的 CPS 信息。
     *
     * @param prefs 本地 SharedPreferences
     */
    private static void clearCpsPrefs(SharedPreferences prefs) {
        if (prefs == null) {
            return;
        }
        // Removes exactly the five keys saveCpsInfo writes, so a cleared state reads back as empty
        // strings in readCpsInfo.
        prefs.edit()
                .remove(KEY_CPS_INFO_CPS)
                .remove(KEY_CPS_INFO_CPS_GROUP)
                .remove(KEY_CPS_INFO_CPS_GROUP_SUB)
                .remove(KEY_CPS_INFO_R_CPS)
                .remove(KEY_CPS_INFO_R_CPS_GROUP)
                .apply();
    }

    /**
     * 加载 CPS 信息（内部使用）
     *
     * @param context Context
     * @return ChannelInfo
     */
    private static ChannelInfo loadCpsInfo(Context context) {
        // The flags are 1 or 0 and are passed into every object built during this load, so all of
        // them report the same probe result.
        int bytedanceInstalled = isAdvertClassAvailable("com.welnevia.advert.bytedance.BytedanceAdvert") ? 1 : 0;
        int reyunInstalled = isAdvertClassAvailable("com.welnevia.advert.reyun.ReyunAdvert") ? 1 : 0;
        ChannelInfo fresh = buildCpsInfo(context, bytedanceInstalled, reyunInstalled);
        SharedPreferences prefs = getPrefs(context);
        // The saved values must be read before the save or clear below, because the merge compares
        // against what was stored by an earlier launch.
        ChannelInfo merged = mergeCpsInfo(readCpsInfo(prefs, bytedanceInstalled, reyunInstalled), fresh);
        // Saving when the group is present and clearing otherwise keeps the prefs in step with the
        // merged result, so stale values from an earlier channel do not survive.
        if (merged.getCpsGroup().isEmpty()) {
            clearCpsPrefs(prefs);
        } else {
            saveCpsInfo(prefs, merged);
        }
        return merged;
    }

    /**
     * 根据 APK 内的渠道配置构造最新的 CPS 信息。
     *
     * @param context Context
     * @return 最新的 CPS 信息
     */
    private static ChannelInfo buildCpsInfo(Context context, int bytedanceInstalled, int reyunInstalled) {
        // Each readZipProperty call reopens the APK, so this method may open it twice when the
        // cps_id key is also needed.
        String cpsGroup = trimOrEmpty(readZipProperty(context, "cps_group"));

        // Without a cps_group key the cps_id value alone fills two of the string slots and the
        // rest stay empty.
        if (cpsGroup.isEmpty()) {
            String cpsGroupFromId = trimOrEmpty(readZipProperty(context, "cps_id"));
            return new ChannelInfo(cpsGroupFromId, "", "", cpsGroupFromId, "", bytedanceInstalled, reyunInstalled);
        }

        String cps;
        String cpsGroupSub;
        String cpsGroupFinal;
        String rCps;
        // These comparisons are case-sensitive, so "TT" in the properties would take the final
        // else branch.
        if ("tt".equals(cpsGroup)) {
            String humChannel = trimOrEmpty(getHumChannel(context));
            // With no bridge value this defaults to "tt_001", whose extracted prefix is "tt"; a
            // bridge value such as "xt_5" gives sub "xt", and one like "abc" that fails the
            // pattern falls back to "tt" below.
            cpsGroupFinal = humChannel.isEmpty() ? "tt_001" : humChannel;
            cpsGroupSub = extractChannelId(cpsGroupFinal);
            if (cpsGroupSub.isEmpty()) {
                cpsGroupSub = "tt";
            }
            cps = cpsGroup;
            // The raw bridge value is kept even when empty; mergeCpsInfo treats an empty value
            // here as a cue to keep the saved data.
            rCps = humChannel;
        } else if ("ks".equals(cpsGroup)) {
            String ksChannel = trimOrEmpty(getKsChannel(context));
            cpsGroupFinal = ksChannel.isEmpty() ? "ks_001" : ksChannel;
            cpsGroupSub = "ks";
            cps = cpsGroup;
            rCps = ksChannel;
        } else if ("gdt".equals(cpsGroup)) {
            String gdtChannel = trimOrEmpty(getGdtChannel(context));
            cpsGroupFinal = gdtChannel.isEmpty() ? "gdt_001" : gdtChannel;
            cpsGroupSub = "gdt";
            cps = cpsGroup;
            rCps = gdtChannel;
        } else if ("bilibili".equals(cpsGroup)) {
            // A true is_ad flag in the packaged JSON switches the group, sub and cps values to the
            // marketing name, which is also on the AD_CHANNELS list.
            if (isBilibiliAd(context)) {
                cpsGroupFinal = "bilibilimkt";
                cpsGroupSub = "bilibilimkt";
                cps = "bilibilimkt";
            } else {
                cpsGroupFinal = "bilibili";
                cpsGroupSub = cpsGroup;
                cps = cpsGroup;
            }
            rCps = "";
        } else {
            // Any other group takes its final value and its raw value from cps_id, so a missing
            // cps_id leaves both empty.
            String cpsValues = trimOrEmpty(readZipProperty(context, "cps_id"));
            cpsGroupFinal = cpsValues;
            cpsGroupSub = cpsGroup;
            cps = cpsGroup;
            rCps = cpsValues;
        }

        // The trimming here is mostly redundant for values already trimmed, but it also covers the
        // literal defaults uniformly.
        return new ChannelInfo(
                trimOrEmpty(cpsGroupFinal),
                trimOrEmpty(cps),
                trimOrEmpty(cpsGroupSub),
                trimOrEmpty(rCps),
                trimOrEmpty(cpsGroup),
                bytedanceInstalled,
                reyunInstalled
        );
    }

    /**
     * 从 APK 内渠道配置 properties 读取 key 对应的值（如 cps_group、cps_id）。
     *
     * @param context Context
     * @param key     properties 的 key，如 "cps_group"、"cps_id"
     * @return 对应 key 的值，不存在或读取失败返回 ""；context 或 key 为 null 时返回 null
     */
    public static String readZipProperty(Context context, String key) {
        // Unlike the other failure paths this returns null, not empty; the callers in this class
        // wrap the result in trimOrEmpty.
        if (context == null || key == null) return null;
        String apkPath = context.getPackageCodePath();
        try (ZipFile zipFile = new ZipFile(apkPath)) {
            ZipEntry propsEntry = zipFile.getEntry("META-INF/channel_renralix_info.properties");
            if (propsEntry == null || propsEntry.isDirectory()) {
                return "";
            }
            try (InputStream in = new BufferedInputStream(zipFile.getInputStream(propsEntry))) {
                Properties props = new Properties();
                // Properties.load reads the stream as ISO-8859-1 with escape handling, so
                // non-Latin values must be stored as unicode escapes.
                props.load(in);
                String value = props.getProperty(key);
                // An empty value is returned the same way as a missing key, so callers cannot tell
                // the two apart.
                return value != null && !value.isEmpty() ? value : "";
            }
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * 获取 SharedPreferences（通过 {@link PrefsStore}）。
     *
     * @param context Context
     * @return SharedPreferences 实例
     */
    private static SharedPreferences getPrefs(Context context) {
        return PrefsStore.getPrefs(context);
    }

    /**
     * 获取字节系广告渠道（通过反射调用 HumSdkBridge）。
     * 默认渠道值 `bytedance_hume` 视为无效结果，统一返回空字符串。
     *
     * @param context Context
     * @return 渠道值，无效时返回空字符串
     */
    public static String getHumChannel(Context context) {
        try {
            Class<?> bridgeCls = Class.forName("com.welnevia.advert.bytedance.util.HumSdkBridge");
            // The bridge is reached through a static INSTANCE field and then called as an instance
            // method, unlike the GDT and KS bridges, which are invoked as static methods with a
            // null receiver.
            Object bridge = bridgeCls.getField("INSTANCE").get(null);
            Object ret = bridgeCls.getDeclaredMethod("getChannel", Context.class).invoke(bridge, context);
            if (ret instanceof String) {
                String resolved = normalizeHumChannel((String) ret);
                // A non-String result or one that normalizes to empty falls through to the shared
                // empty return.
                if (!resolved.isEmpty()) {
                    return resolved;
                }
            }
        } catch (ClassNotFoundException ignored) {
            Logger.info(TAG, "HumSdkBridge reflection skipped: class not found");
        } catch (Exception e) {
            // Invocation failures thrown inside the bridge arrive wrapped in an
            // InvocationTargetException and land here, so they are logged rather than propagated.
            Logger.error(TAG, "HumSdkBridge reflection failed: " + e.toString());
        }
        return "";
    }

    /**
     * 获取广点通渠道（通过反射调用 GdtSdkBridge）。
     *
     * @param context Context
     * @return GDT 渠道值，无则返回空字符串
     */
    public static String getGdtChannel(Context context) {
        try {
            Class<?> bridgeCls = Class.forName("com.welnevia.advert.tencent.util.GdtSdkBridge");
            java.lang.reflect.Method method = bridgeCls.getDeclaredMethod("getChannel", Context.class);
            // A null receiver works only because the method is static; an instance method would
            // throw here and be logged below.
            Object ret = method.invoke(null, context);
            if (ret instanceof String) return trimOrEmpty((String) ret);
        } catch (ClassNotFoundException ignored) {
            Logger.info(TAG, "GdtSdkBridge reflection skipped: class not found");
        } catch (Exception e) {
            Logger.error(TAG, "GdtSdkBridge reflection failed: " + e.toString());
        }
        return "";
    }

    /**
     * 获取快手渠道（通过反射调用 KsSdkBridge）。
     *
     * @param context Context
     * @return 快手渠道值，无则返回空字符串
     */
    public static String getKsChannel(Context context) {
        try {
            Class<?> bridgeCls = Class.forName("com.welnevia.advert.ks.KsSdkBridge");
            java.lang.reflect.Method method = bridgeCls.getDeclaredMethod("getChannel", Context.class);
            Object ret = method.invoke(null, context);
            if (ret instanceof String) return trimOrEmpty((String) ret);
        } catch (ClassNotFoundException ignored) {
            Logger.info(TAG, "KsSdkBridge reflection skipped: class not found");
        } catch (LinkageError e) {
            Logger.error(TAG, "KsSdkBridge reflection failed: " + e.toString());
        } catch (Exception e) {
            Logger.error(TAG, "KsSdkBridge reflection failed: " + e.toString());
        }
        return "";
    }
}
