/*
 * Tracks the system default network and counts it as usable only when it has both internet and
 * validated capabilities. A process-wide instance registers a default-network callback, and every
 * callback and query runs refreshNetwork. That method recomputes the usable network and stores it
 * under lock, wakes threads blocked in awaitNetwork, and queues a change notice on one daemon
 * thread that calls listeners in order. openConnection binds new connections to the tracked
 * network when one is known. If registration failed, the monitor always reports no network, so
 * connections use the default route and awaitNetwork never blocks.
 */
package app.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.account.SdkManager;
import log.Logger;

final class NetworkMonitor {
    /**
     * Called on the monitor's daemon thread; either argument may be null, meaning no usable
     * network.
     */
    interface NetworkChangeListener {
        void onNetworkChanged(Network oldNetwork, Network newNetwork);
    }

    /**
     * The network is null when the connection was opened without binding to a specific network.
     */
    static final class NetworkConnection {
        final Network network;
        final HttpURLConnection connection;

        NetworkConnection(HttpURLConnection connection, Network network) {
            this.connection = connection;
            this.network = network;
        }
    }

    /**
     * Built eagerly when the class initialises, so SdkManager must already hold a context when
     * this class is first used.
     */
    private static final NetworkMonitor INSTANCE = new NetworkMonitor();

    private final ConnectivityManager connectivityManager;
    private final Object lock = new Object();
    /**
     * Copy-on-write lets dispatch iterate while listeners are added or removed, and a set ignores
     * adding the same listener twice.
     */
    private final Set<NetworkChangeListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * A single thread delivers notices in the order the changes happened, and as a daemon it does
     * not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BambooDownloadNetworkCallback");
        thread.setDaemon(true);
        return thread;
    });
    private final boolean defaultCallbackRegistered;

    /**
     * Volatile because awaitNetwork's fast path and dispatchNetworkChange read it without taking
     * the lock.
     */
    private volatile Network network;

    private NetworkMonitor() {
        connectivityManager = (ConnectivityManager) SdkManager.getInstance().getContext()
                .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean registered = false;
        if (connectivityManager != null) {
            try {
                // The callback's own network arguments are ignored; each event triggers a fresh
                // query of the active network.
                connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network callbackNetwork) {
                        refreshNetwork();
                    }

                    @Override
                    public void onCapabilitiesChanged(Network callbackNetwork,
                                                      NetworkCapabilities capabilities) {
                        refreshNetwork();
                    }

                    @Override
                    public void onLost(Network callbackNetwork) {
                        refreshNetwork();
                    }
                });
                registered = true;
            } catch (Exception e) {
                Logger.warn("DownloadNetworkMonitor", "注册默认网络监听失败：" + e.getMessage());
            }
        }
        defaultCallbackRegistered = registered;
        // Sets the starting value before first use; when registration failed it leaves the network
        // null.
        refreshNetwork();
    }

    static NetworkMonitor getInstance() {
        return INSTANCE;
    }

    void addListener(NetworkChangeListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    void removeListener(NetworkChangeListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Refreshes on every call instead of trusting the cached value, which might lag behind a
     * callback.
     */
    private Network currentNetwork() {
        if (!defaultCallbackRegistered) {
            return null;
        }
        refreshNetwork();
        return network;
    }

    /**
     * Timeouts of 0 or less set the deadline to now, so with no network the call returns false at
     * once; the loop rechecks after each wake because wait can return early or spuriously.
     */
    boolean awaitNetwork(long timeoutMillis) throws InterruptedException {
        if (!defaultCallbackRegistered) {
            return true;
        }
        refreshNetwork();
        if (network != null) {
            return true;
        }
        long deadline = System.currentTimeMillis() + Math.max(0, timeoutMillis);
        synchronized (lock) {
            while (network == null) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    return false;
                }
                lock.wait(remaining);
            }
            return true;
        }
    }

    NetworkConnection openConnection(URL url) throws Exception {
        Network activeNetwork = currentNetwork();
        HttpURLConnection connection = activeNetwork == null
                ? (HttpURLConnection) url.openConnection()
                : (HttpURLConnection) activeNetwork.openConnection(url);
        return new NetworkConnection(connection, activeNetwork);
    }

    private void refreshNetwork() {
        // Stays null when registration failed, the query throws, or the network lacks either
        // capability, and null counts as no usable network.
        Network newNetwork = null;
        if (connectivityManager != null && defaultCallbackRegistered) {
            try {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                NetworkCapabilities capabilities = activeNetwork == null
                        ? null
                        : connectivityManager.getNetworkCapabilities(activeNetwork);
                if (capabilities != null
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    newNetwork = activeNetwork;
                }
            } catch (Exception e) {
                Logger.warn("DownloadNetworkMonitor", "查询默认网络失败：" + e.getMessage());
            }
        }
        Network oldNetwork;
        boolean changed;
        synchronized (lock) {
            oldNetwork = network;
            // null to a network, a network to null, and one network to another all count as
            // changes; the same network twice does not.
            changed = oldNetwork == null ? newNetwork != null : !oldNetwork.equals(newNetwork);
            network = newNetwork;
            if (changed) {
                // Wakes threads waiting in awaitNetwork so they recheck the new value.
                lock.notifyAll();
            }
        }
        if (changed) {
            Network changedNetwork = newNetwork;
            // Listeners run on the executor after the lock is released, so slow listeners neither
            // hold the lock nor delay the connectivity callback thread.
            executor.execute(() -> dispatchNetworkChange(oldNetwork, changedNetwork));
        }
    }

    private void dispatchNetworkChange(Network oldNetwork, Network newNetwork) {
        // Skip stale notifications when the network changed again before dispatch.
        Network currentNetwork = network;
        // Example: A to B then B to null queue two notices; if both run after the second change,
        // the first finds null instead of B and is dropped, and only (B, null) is delivered.
        boolean unchanged = newNetwork == null
                ? currentNetwork == null
                : newNetwork.equals(currentNetwork);
        if (!unchanged) {
            return;
        }
        for (NetworkChangeListener listener : listeners) {
            try {
                listener.onNetworkChanged(oldNetwork, newNetwork);
            } catch (Exception e) {
                Logger.warn("DownloadNetworkMonitor", "分发网络变化失败：" + e.getMessage());
            }
        }
    }
}
