/*
 * Keeps a static copy-on-write list of NetworkListener objects and forwards the platform's
 * connectivity callbacks to it. registerCallback installs a ConnectivityManager.NetworkCallback
 * whose onAvailable and onLost log, then go through notifyAvailable or notifyLost to the dispatch
 * loops, which call onAvailable2 or onLost2 on each listener in insertion order. Listeners can be
 * added or removed at any time, even during dispatch, because iteration walks a snapshot.
 * isNetworkAvailable is a separate one-shot check that does not touch the list.
 */
package app.cps;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import java.util.concurrent.CopyOnWriteArrayList;

import app.account.SdkManager;
import log.Logger;

/**
 * 网络状态监听工具：监控网络可用性并分发回调事件
 *
 * 核心功能：支持多监听器管理
 */
public class NetworkMonitor {
    /** 网络状态接口定义 */
    public interface NetworkListener {
        /** 网络可用回调 */
        void onAvailable2(Network network);
        /** 网络丢失回调 */
        void onLost2(Network network);
    }

    /** 全局监听者列表（线程安全） */
    private static CopyOnWriteArrayList<NetworkListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * 通知网络可用
     *
     * @param network 当前网络实例
     */
    static void notifyAvailable(Network network) {
        // Package-private entry point; the callbacks below reach listeners only through these two
        // methods.
        NetworkMonitor.dispatchAvailable(network);
    }

    /**
     * 通知网络断开
     *
     * @param network 断开的网络实例
     */
    static void notifyLost(Network network) {
        NetworkMonitor.dispatchLost(network);
    }

    /**
     * 检查网络是否可用
     */
    public static boolean isNetworkAvailable() {
        // Uses the SdkManager context, not the one given to registerCallback; with no
        // ConnectivityManager it reports true, otherwise it needs an active network whose
        // isAvailable is true.
        ConnectivityManager connectivityManager = (ConnectivityManager) SdkManager.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return true;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
    }

    /**
     * 注册网络状态监听回调
     *
     * @param mContext 应用上下文
     */
    public static void registerCallback(final Context mContext) {
        // 初始化监听列表
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }

        // The existing list is kept, so listeners added before this call stay registered. API
        // 26 takes the first branch below.
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // 根据系统版本注册对应监听方式
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            // Android 8.0及以下：使用网络请求回调
            connectivityManager.registerNetworkCallback(
                    new NetworkRequest.Builder().build(),
                    new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            super.onAvailable(network);
                            Logger.info("NetworkHelper", "网络连接");
                            // This callback follows every network matching the request, not only
                            // the default one, so with several networks listeners may see several
                            // available or lost events. Each registerCallback call adds another
                            // callback, so registering twice delivers every event twice.
                            notifyAvailable(network);
                        }

                        @Override
                        public void onLost(Network network) {
                            super.onLost(network);
                            Logger.info("NetworkHelper", "网络断开");
                            notifyLost(network);
                        }
                    }
            );
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 高于Android 8.0：使用默认网络监听
            connectivityManager.registerDefaultNetworkCallback(
                    new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            super.onAvailable(network);
                            Logger.info("NetworkHelper", "网络连接");
                            // A default-network callback reports only changes to the system's
                            // default network.
                            notifyAvailable(network);
                        }

                        @Override
                        public void onLost(Network network) {
                            super.onLost(network);
                            Logger.info("NetworkHelper", "网络断开");
                            notifyLost(network);
                        }
                    }
            );
        }
    }

    /**
     * 分发网络可用事件
     *
     * @param network 当前网络实例
     */
    private static void dispatchAvailable(Network network) {
        // The copy-on-write list iterates a snapshot, so listeners added or removed inside a
        // callback take effect from the next event.
        for (NetworkListener listener : listeners) {
            if (listener != null) {
                listener.onAvailable2(network);
            }
        }
    }

    /**
     * 分发网络丢失事件
     *
     * @param network 断开的网络实例
     */
    private static void dispatchLost(Network network) {
        // Same snapshot rule as dispatchAvailable.
        for (NetworkListener listener : listeners) {
            if (listener != null) {
                listener.onLost2(network);
            }
        }
    }

    /**
     * 添加网络状态监听者
     *
     * @param listener 要添加的监听者（非null）
     */
    public static void addListener(NetworkListener listener) {
        // A listener already present, by equals, is not added again, so each one is called once
        // per event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 移除网络状态监听者
     *
     * @param listener 要移除的监听者
     */
    public static void removeListener(NetworkListener listener) {
        if (listener != null) {
            // Removing a listener that is not in the list does nothing.
            listeners.remove(listener);
        }
    }
}
