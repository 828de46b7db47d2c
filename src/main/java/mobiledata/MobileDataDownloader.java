/*
 * Wraps a TorriMexController and holds back its start and its callbacks while the active network
 * is cellular and the user has not agreed to use it. When a download starts on cellular, or the
 * network turns cellular during one, the running task is cancelled and a confirmation dialog is
 * shown; the download restarts only after the user confirms and the cancellation has reported
 * back. Controller callbacks go to the wrapped listener on the main thread, and only when the
 * request id is unchanged and no prompt or wait is open. Network and activity-lifecycle listeners
 * are registered on the first start and removed when the request completes, fails or is cancelled.
 */
package mobiledata;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import app.account.ActivityUtils;
import app.account.BackKeyListener;
import app.account.SdkManager;
import app.torrimex.TorriMexController;
import app.torrimex.DownloadBatchBridge;
import app.torrimex.Listener;
import app.cps.WindowUtils;
import app.ui.MessageDialog;
import log.Logger;

/**
 * 移动数据网络监听器，负责统一下载过程中的网络切换与移动数据确认
 */
public final class MobileDataDownloader implements Listener {
    private final Listener listener;
    private final TorriMexController downloadTask;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Activity activity;
    private ConnectivityManager connectivityManager;
    private MessageDialog promptDialog;

    private String downloadUrl;
    /**
     * Incremented whenever pending work is cancelled or replaced; queued callbacks capture it and
     * do nothing if it has changed. Volatile because it is read when a callback arrives off the
     * main thread.
     */
    private volatile int requestId;
    private boolean networkRegistered;
    /**
     * Set only by the dialog's confirm button and reset on Wi-Fi or Ethernet, so a later return to
     * cellular prompts again.
     */
    private boolean mobileDataAllowed;
    /**
     * Stays true until the user answers, even while no dialog is showing, for example when the
     * activity is in the background.
     */
    private boolean prompting;
    /**
     * True while a cancelAndRun on the controller has not yet reported back; starting is deferred
     * until then.
     */
    private boolean waiting;
    private boolean networkChanged;
    /**
     * Marks that the download should start once waiting ends; awaitNetworkChange clears it until
     * the user confirms.
     */
    private boolean resumePending;

    public MobileDataDownloader(Listener listener, TorriMexController.Config config) {
        this.listener = listener;
        this.downloadTask = new TorriMexController(this, config);
    }

    private boolean accessGranted() {
        // 放行前先刷新网络状态，弹窗或等待期间不放行
        refreshNetworkState();
        return !prompting && !waiting;
    }

    /**
     * With a request open, prompts on cellular unless the user already agreed or is being asked,
     * and withdraws the agreement on Wi-Fi or Ethernet; any other network leaves the state as it
     * is.
     */
    private void refreshNetworkState() {
        if (downloadUrl == null) {
            return;
        }
        if (isActiveCellular()) {
            if (!mobileDataAllowed && !prompting) {
                awaitNetworkChange(true);
            }
            return;
        }
        NetworkCapabilities capabilities =
                connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        if (capabilities != null
                && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
            mobileDataAllowed = false;
        }
    }

    private void dismissDialog() {
        if (promptDialog != null) {
            promptDialog.dismiss();
            promptDialog = null;
        }
    }

    private void runWhenAllowed(Runnable callback) {
        // 异步回调到达时重新校验，旧请求或等待/弹窗期间都不下放到底层执行
        int currentRequestId = requestId;
        // On the main thread the check runs at once; otherwise the id is captured now and compared
        // after the hop, so a callback from a request cancelled in between is dropped.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (accessGranted()) {
                callback.run();
            }
            return;
        }
        mainHandler.post(() -> {
            if (currentRequestId == requestId && accessGranted()) {
                callback.run();
            }
        });
    }

    /**
     * Resets every flag except networkChanged and requestId, so a later callback from this request
     * still finds its id changed only if something else bumped it.
     */
    private void clearRequestState() {
        downloadUrl = null;
        prompting = false;
        mobileDataAllowed = false;
        waiting = false;
        resumePending = false;
        dismissDialog();
        if (networkRegistered) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            SdkManager.getInstance().unregisterListener(activityCallback);
            networkRegistered = false;
        }
        activity = null;
    }

    private final ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Posted so that all state is read and written on the main thread.
                    mainHandler.post(() -> refreshNetworkState());
                }

                @Override
                public void onLost(Network network) {
                    mainHandler.post(() -> refreshNetworkState());
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                    mainHandler.post(() -> refreshNetworkState());
                }
            };

    private boolean isActiveCellular() {
        if (connectivityManager == null) {
            return false;
        }
        NetworkCapabilities capabilities =
                connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        return capabilities != null
                && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    private final BackKeyListener activityCallback = new BackKeyListener() {
        @Override
        public void onActivityResumed(Activity resumedActivity) {
            // Adopts the resumed activity as dialog host, shows a prompt held back while in the
            // background, and starts a download that was held back while no live activity was
            // available.
            if (downloadUrl != null) {
                activity = resumedActivity;
                refreshNetworkState();
                showMobileDataPrompt();
                if (resumePending && !prompting && !waiting) {
                    tryStartDownload();
                }
            }
        }

        @Override
        public void onActivityDestroyed(Activity destroyedActivity) {
            // Only the dialog's host activity is forgotten; another activity being destroyed
            // leaves the request untouched.
            if (activity == destroyedActivity) {
                dismissDialog();
                activity = null;
            }
        }
    };

    private void resumeInternalIfPending() {
        // 仅在未弹窗且未等待时恢复任务
        if (prompting || waiting) {
            return;
        }
        downloadTask.restoreState();
    }

    @Override
    public void onCompleted(String message) {
        runWhenAllowed(() -> {
            clearRequestState();
            listener.onCompleted(message);
        });
    }

    public String resolveUrl(String originalUrl) {
        return downloadTask.buildRequestKey(originalUrl);
    }

    @Override
    public void onProgressUpdated(String message, DownloadBatchBridge.BatchProgress batchProgress) {
        runWhenAllowed(() -> listener.onProgressUpdated(message, batchProgress));
    }

    @Override
    public void onCompletedWithProgress(String url, DownloadBatchBridge.BatchProgress batchProgress) {
        runWhenAllowed(() -> listener.onCompletedWithProgress(url, batchProgress));
    }

    @Override
    public void onProgress(String message) {
        runWhenAllowed(() -> listener.onProgress(message));
    }

    public void startDownload(Activity activity, String url) {
        // Re-posted so that every field is touched only on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> startDownload(activity, url));
            return;
        }
        if (ActivityUtils.isAlive(activity) && url != null && !url.isEmpty()) {
            this.activity = activity;
            this.downloadUrl = url;
            // A start during a prompt or wait only swaps the URL and activity; the pending flow
            // later starts the newest URL.
            if (prompting || waiting) {
                showMobileDataPrompt();
                return;
            }
            mobileDataAllowed = false;
            networkChanged = false;
            // Listeners stay registered across starts until clearRequestState; if registering
            // fails the request is dropped without notifying the listener.
            if (!networkRegistered) {
                connectivityManager = (ConnectivityManager) activity.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                try {
                    connectivityManager.registerDefaultNetworkCallback(networkCallback);
                    SdkManager.getInstance().registerListener(activityCallback);
                    networkRegistered = true;
                } catch (Exception e) {
                    Logger.errorWithThrowable("MobileDataDownload", "注册下载网络监听失败", e);
                    downloadUrl = null;
                    return;
                }
            }
            if (isActiveCellular()) {
                awaitNetworkChange(false);
            } else {
                if (downloadTask.isActive()) {
                    // 已有任务在运行时，等待其回调后再启动
                    waiting = true;
                    resumePending = true;
                    int waitingRequestId = ++requestId;
                    downloadTask.cancelAndRun(() -> {
                        // A cancel or another wait since then has bumped the id, so this callback
                        // is void.
                        if (waitingRequestId != requestId) {
                            return;
                        }
                        waiting = false;
                        if (!prompting) {
                            tryStartDownload();
                        }
                    });
                } else {
                    downloadTask.start(activity, url);
                }
            }
        }
    }

    @Override
    public void onError(String message) {
        runWhenAllowed(() -> {
            // With no active network the error is reported after one second, and only if the id is
            // unchanged and no prompt or wait has begun meanwhile; otherwise it is dropped.
            if (downloadUrl != null && connectivityManager.getActiveNetwork() == null) {
                int errorRequestId = requestId;
                mainHandler.postDelayed(() -> {
                    if (errorRequestId == requestId && accessGranted()) {
                        clearRequestState();
                        listener.onError(message);
                    }
                }, 1000L);
            } else {
                clearRequestState();
                listener.onError(message);
            }
        });
    }

    /**
     * The argument only decides whether the dialog adds the network-change notice. If a wait is
     * already in flight, that wait's callback is reused and only the prompt is shown.
     */
    private void awaitNetworkChange(boolean changed) {
        prompting = true;
        networkChanged = changed;
        resumePending = false;
        if (waiting) {
            showMobileDataPrompt();
            return;
        }
        waiting = true;
        int pendingRequestId = ++requestId;
        downloadTask.cancelAndRun(() -> {
            if (pendingRequestId != requestId) {
                return;
            }
            waiting = false;
            // A confirm that arrived while the cancellation was in flight skipped the start
            // because waiting was set, so it happens here.
            if (resumePending && !prompting) {
                tryStartDownload();
            }
        });
        showMobileDataPrompt();
    }

    private void tryStartDownload() {
        if (downloadUrl == null || !ActivityUtils.isAlive(activity)) {
            return;
        }
        resumePending = false;
        downloadTask.start(activity, downloadUrl);
    }

    private void showMobileDataPrompt() {
        // At most one dialog at a time, and only while prompting with a live foreground activity;
        // otherwise onActivityResumed or another startDownload retries.
        if (!prompting || promptDialog != null
                || !ActivityUtils.isAlive(activity)
                || !ActivityUtils.isForeground()) {
            return;
        }
        Activity confirmActivity = activity;
        promptDialog = new MessageDialog(confirmActivity);
        promptDialog.setAgreementStyle(true);
        promptDialog.setTitle("提示");
        promptDialog.setContent((networkChanged ? "检测到网络变动，" : "") + "当前网络环境为移动网络，请确认是否使用移动网络下载？");
        promptDialog.setCancelable(false);
        // Cancels the whole request and closes the activity the dialog was built on, even if
        // another activity has become current.
        promptDialog.setCancelButton("退出", () -> {
            cancel();
            WindowUtils.finishActivity(confirmActivity);
        });
        promptDialog.setConfirmButton("使用移动网络下载", () -> {
            mobileDataAllowed = true;
            prompting = false;
            resumePending = true;
            dismissDialog();
            // While the earlier task has not reported its cancellation, the start is left to the
            // cancelAndRun callback.
            if (!waiting) {
                tryStartDownload();
            }
        });
        try {
            promptDialog.show();
        } catch (Exception e) {
            dismissDialog();
            Logger.errorWithThrowable("MobileDataDownload", "显示移动网络确认失败，保持暂停", e);
        }
    }

    /**
     * 取消当前下载请求，确保主线程状态一致
     */
    public void cancel() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::cancel);
            return;
        }
        // Bumping the id first voids all pending callbacks; the empty action only stops the
        // controller.
        requestId++;
        downloadTask.cancelAndRun(() -> {
        });
        clearRequestState();
    }

    /**
     * 在主线程异步恢复暂停的下载
     */
    public void resumeAsync() {
        mainHandler.post(this::resumeInternalIfPending);
    }
}
