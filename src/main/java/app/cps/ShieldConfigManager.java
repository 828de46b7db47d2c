/*
 * Answers whether a shield code is in the set the backend returns, fetching that set over HTTP and
 * caching it for one second. checkShield either answers from a fresh cache or queues the callback
 * in pending and calls startLoad. startLoad bumps the generation and hands runRequest to the HTTP
 * executor, whose parsed set or error reaches completeLoad. completeLoad stores the set, clears
 * loading and drains pending. Every answer goes through runOnMain, and callbacks are invoked only
 * after the lock is released.
 */
package app.cps;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.account.AppConfig;
import app.util2.DeviceId;
import app.util2.SdkVersion;
import http.HttpClient;
import http.HttpRequests;
import http.ResponseCallback;
import log.Logger;
import model.DeviceIdProvider;

/**
 * shield 配置管理器。
 *
 * <p>向后端请求 shield_code 列表并短暂缓存，用于判断某个 shieldCode 是否命中；
 * 结果统一在主线程回调。</p>
 */
public final class ShieldConfigManager {

    private static final String TAG = "ShieldConfigManager";
    private static final String PATH_SHIELD = "/lvmeng/shield/sdk";
    /**
     * Cache lifetime on the elapsedRealtime clock. A set loaded at 5000 ms serves checks up to
     * 5999 ms; a check at 6000 ms starts a new load because 1000 is not below 1000.
     */
    private static final long CACHE_DURATION_MS = 1000L;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final ShieldConfigManager INSTANCE = new ShieldConfigManager();

    public interface ShieldCallback {
        void onResult(boolean canPlay);
        void onFail(int code, String message);

    }

    /**
     * Every read and write of loading, shieldCodes, lastLoadTime, pending, generation and loaded
     * below happens inside synchronized (lock).
     */
    private final Object lock = new Object();

    private volatile boolean loaded;
    private boolean loading;
    /**
     * The set is replaced as a whole, never modified in place. It is emptied when a load starts,
     * so nothing is served from it while a request runs.
     */
    private Set<String> shieldCodes = Collections.emptySet();
    /**
     * Taken from SystemClock.elapsedRealtime, which wall-clock changes do not affect.
     */
    private long lastLoadTime;
    private final List<PendingCallback> pending = new ArrayList<>();
    /**
     * Incremented by each startLoad that actually begins a request. completeLoad drops any
     * completion whose generation differs from this value, so a late result cannot overwrite a
     * newer load or drain its waiters.
     */
    private long generation;

    private ShieldConfigManager() {
    }

    public static ShieldConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * 发起配置请求；已有请求进行中或缓存仍在有效期内时直接返回。
     */
    private void startLoad() {
        final long currentGeneration;
        synchronized (lock) {
            // A load is already in flight; callbacks already in pending will be answered when it
            // completes.
            if (loading) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            if (loaded && now - lastLoadTime < CACHE_DURATION_MS) {
                return;
            }

            // The old set and flags are cleared under the same lock as the increment, so no
            // checkShield can treat the old set as fresh while this request runs.
            currentGeneration = ++generation;
            shieldCodes = Collections.emptySet();
            loaded = false;
            loading = true;
        }

        try {
            HttpClient.getExecutor().execute(() -> runRequest(currentGeneration));
        } catch (RuntimeException exception) {
            Logger.logUnhandled(exception);
            completeLoad(currentGeneration, Collections.<String>emptySet(), 4001,
                    "shield config request schedule failed");
        }
    }

    /**
     * 检查 shieldCode 是否命中后端返回的列表。
     *
     * <p>回调说明：</p>
     * <ul>
     *   <li>回调永远在主线程触发；若当前线程不是主线程，会切到主线程后再执行。</li>
     *   <li>回调时机不固定：若调用时缓存未加载或已过期，会先发起请求，等请求成功/失败后再回调；
     *       若在缓存有效期内再次调用，会立刻从缓存返回并尽快回到主线程回调。</li>
     *   <li>请求成功时回调 {@code onResult}，参数表示 shieldCode 是否在返回列表中；
     *       返回空数组时回调 {@code onResult(false)}。</li>
     *   <li>请求失败、返回体解析失败（4003）、发起请求异常（4001）时回调 {@code onFail(code, message)}。</li>
     * </ul>
     */
    public void checkShield(String shieldCode, final ShieldCallback callback) {
        // A null callback returns at once and starts no load.
        if (callback == null) {
            return;
        }

        boolean deliverCached;
        boolean cachedCanPlay = false;
        boolean needStart;
        synchronized (lock) {
            long now = SystemClock.elapsedRealtime();
            deliverCached = loaded && now - lastLoadTime < CACHE_DURATION_MS;
            if (deliverCached) {
                cachedCanPlay = shieldCodes.contains(shieldCode);
                needStart = false;
            } else {
                // The callback is queued before startLoad is called, so the completion that drains
                // pending includes it even if the request finishes immediately.
                pending.add(new PendingCallback(shieldCode, callback));
                // Only a caller that finds no load in flight starts one; the others just wait in
                // pending.
                needStart = !loading;
            }
        }

        // Delivery and startLoad happen outside the lock. runOnMain may run the callback
        // synchronously, and that callback may call checkShield again.
        if (deliverCached) {
            postResult(callback, cachedCanPlay);
        } else if (needStart) {
            // startLoad re-checks loading and freshness under the lock. Two threads that both
            // reach this line therefore start only one request between them.
            startLoad();
        }
    }

    private void runRequest(final long requestGeneration) {
        try {
            buildShieldRequest().setCallback(new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    Set<String> parsed = parseShieldCodes(response);
                    // A body that does not parse, or that has no data array, fails with 4003
                    // instead of being read as an empty list.
                    if (parsed == null) {
                        completeLoad(
                                requestGeneration,
                                Collections.<String>emptySet(),
                                4003,
                                "shield config response parse failed"
                        );
                        return;
                    }
                    // completeLoad treats error code 0 as success.
                    completeLoad(requestGeneration, parsed, 0, "");
                }

                @Override
                public void onFail(int code, String message) {
                    Logger.warn(TAG, "shield config request failed: " + code + ", " + message);
                    completeLoad(requestGeneration, Collections.<String>emptySet(), code, message);
                }
            }).execute(false);
        } catch (RuntimeException exception) {
            Logger.logUnhandled(exception);
            completeLoad(requestGeneration, Collections.<String>emptySet(), 4001,
                    "shield config request start failed");
        }
    }

    /**
     * 解析响应中 data 数组的 shield_code 列表；data 缺失或解析失败时返回 null。
     */
    private Set<String> parseShieldCodes(String response) {
        Set<String> result = new HashSet<>();
        try {
            JSONObject Json = new JSONObject(response);
            // optJSONArray returns null both when data is absent and when it is not an array.
            JSONArray data = Json.optJSONArray("data");
            if (data == null) {
                return null;
            }
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.optJSONObject(i);
                // Entries that are not objects, or that lack a non-empty shield_code, are skipped.
                // For data [{"shield_code":"a"}, {}, 5, {"shield_code":"a"}] the result is {a},
                // because duplicates collapse in the set.
                String shieldCode = item == null ? "" : item.optString("shield_code");
                if (!TextUtils.isEmpty(shieldCode)) {
                    result.add(shieldCode);
                }
            }
        } catch (Exception exception) {
            Logger.logUnhandled(exception);
            return null;
        }
        // An empty data array gives an empty set. That counts as success and answers false for
        // every code.
        return Collections.unmodifiableSet(result);
    }

    private HttpClient.RequestBuilder buildShieldRequest() {
        AppConfig config = AppConfig.getInstance();
        HttpClient.RequestBuilder builder = HttpRequests.forApi(PATH_SHIELD, null)
                .addParam("app_id", config.getChannelAppId())
                .addParam("sdk_channel", config.getSdkChannel())
                .addParam("channel", config.getChannel())
                .addParam("did", DeviceId.getDeviceId())
                .addParam("agent", DeviceIdProvider.getAgent())
                .addParam("sdk_version", SdkVersion.getVersion())
                .addParam("device_type", DeviceIdProvider.getDeviceType())
                .addOptionalParam("source_channel", config.getSourceChannel())
                .addOptionalParam("media_source", config.getResolvedChannel())
                .addOptionalParam("ad_position", config.getAdPosition())
                .addParam("plat", "renralix");
        // package_name and open_id are sent only when non-empty, and user_id only when positive.
        // The other parameters are added on every request.
        String packageName = AppInfo.getPackageName();
        if (!TextUtils.isEmpty(packageName)) {
            builder.addOptionalParam("package_name", packageName);
        }
        if (!TextUtils.isEmpty(DeviceIdProvider.getOpenId())) {
            builder.addOptionalParam("open_id", DeviceIdProvider.getOpenId());
        }
        if (DeviceIdProvider.getUserId() > 0) {
            builder.addParam("user_id", DeviceIdProvider.getUserId());
        }
        return builder;
    }


    private void completeLoad(final long requestGeneration,
                              final Set<String> codes,
                              final int errorCode,
                              final String errorMessage) {
        List<PendingCallback> waiting;
        synchronized (lock) {
            // This completion belongs to an earlier generation, so it is ignored and the current
            // load's state and waiters are left untouched.
            if (requestGeneration != generation) {
                return;
            }
            shieldCodes = codes;
            // Only code 0 marks the cache loaded. On failure lastLoadTime becomes 0, so the next
            // checkShield fetches again instead of reusing the error.
            loaded = errorCode == 0;
            loading = false;
            lastLoadTime = errorCode == 0 ? SystemClock.elapsedRealtime() : 0L;
            // pending is copied and cleared under the lock, and the copy is served outside it. A
            // callback that calls checkShield therefore adds to the fresh list, not to the one
            // being iterated.
            waiting = new ArrayList<>(pending);
            pending.clear();
        }

        for (PendingCallback callback : waiting) {
            // On failure every waiter gets the same code and message; on success each waiter is
            // answered for its own code.
            if (errorCode == 0) {
                postResult(callback.callback, codes.contains(callback.code));
            } else {
                postFailure(callback.callback, errorCode, errorMessage);
            }
        }
    }

    private static void postResult(final ShieldCallback callback, final boolean canPlay) {
        getInstance().runOnMain(() -> invokeResult(callback, canPlay));
    }

    private static void postFailure(final ShieldCallback callback, final int errorCode, final String errorMessage) {
        getInstance().runOnMain(() -> invokeFail(callback, errorCode, errorMessage));
    }

    private static void invokeFail(ShieldCallback callback, int errorCode, String errorMessage) {
        callback.onFail(errorCode, errorMessage);
    }

    private static void invokeResult(ShieldCallback callback, boolean canPlay) {
        callback.onResult(canPlay);
    }

    private void runOnMain(Runnable runnable) {
        // On the main thread the callback runs right away, so it can fire before checkShield
        // returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        // Handler.post returns false when the main looper is exiting. The callback is then dropped
        // and never invoked; the drop is only logged.
        if (!mainHandler.post(runnable)) {
            Logger.warn(TAG, "main thread is unavailable, discard shield config callback");
        }
    }

    /**
     * Keeps the code each waiter asked about together with its callback, so a single load can
     * answer several different codes.
     */
    private static final class PendingCallback {
        final String code;
        final ShieldCallback callback;

        PendingCallback(String code, ShieldCallback callback) {
            this.code = code;
            this.callback = callback;
        }
    }
}
