/*
 * Runs one batch download at a time through DownloadBatchBridge and passes its events on to the
 * Listener. Each start takes a new request number, and every bridge or task-handle callback
 * compares its captured number with the current one, so events from replaced or cleared requests
 * are dropped. Every progress, error or completion sent is recorded under `lock`, so restoreState
 * can send the last one again. When background downloads are allowed, an SDK lifecycle listener is
 * registered: an error while in the background is held back and, on the next resume, unfinished
 * items are queried and restarted. Once progress reaches 100%, a single daemon thread re-queries
 * the result to confirm it.
 */
package app.torrimex;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.ActivityUtils;
import app.account.BackKeyListener;
import app.account.SdkManager;
import log.Logger;

/**
 * 管理后台下载任务：处理前后台切换时的中断与恢复，记录并补发最近一次下载状态。
 */
public class TorriMexController {

    /**
     * Guards every mutable field below, including the request number, the recorded status and the
     * queued-check flags; listener callbacks are made only after it is released.
     */
    private final Object lock = new Object();

    // 下载事件监听
    private final Listener listener;

    // 初始化配置参数
    private final Config config;

    // 是否注册了生命周期监听
    private boolean registered;

    // 当前是否有活动下载任务
    private boolean active;

    // 是否处于等待恢复状态
    private boolean resumePending;

    // 是否被应用退后台打断
    private boolean interrupted;

    // 最近一次请求的唯一标识，用于识别过期事件
    private int requestId;

    // 最近一次通知的状态：0 表示无，1 表示进度，2 表示错误，3 表示完成
    private int lastStatus;

    // 下载批次请求的原始数据
    private String taskJson;

    // 最近一次通知的 JSON 数据
    private String lastPayload;

    // 当前活动任务的句柄
    private TaskHandle activeTask;

    // 下载批次处理器
    private DownloadBatchBridge downloader;

    // 标记活动任务是否已放入终态检测队列
    private boolean queued;

    // 已放入终态检测队列的请求 ID
    private int queuedRequestId;

    /**
     * The key is the formatter's compact form of the payload text alone; no controller state goes
     * into it.
     */
    public String buildRequestKey(String taskJson) {
        return DownloadBatchBridge.ResponseFormatter.formatCompact(taskJson);
    }

    /**
     * A null config is replaced by defaults, so every Config.read* call below can read fields from
     * it without a null check.
     */
    public TorriMexController(Listener listener, Config config) {
        this.listener = listener;
        this.config = config == null ? new Config() : config;
    }

    /**
     * 清理当前活动态，但不终止原队列中的终态检测任务。
     */
    private void resetActive() {
        // Cancels the handle rather than pausing it; the queued and queuedRequestId flags are left
        // alone, so a terminal check already on the executor still runs afterwards.
        clearTask(true);
    }

    /**
     * 清理当前活动任务状态。
     *
     * @param stop true 时取消任务句柄，否则暂停任务句柄
     */
    private void clearTask(boolean stop) {
        // The fields are read and cleared under the lock, and the handle is stopped outside it.
        // Setting active to false makes isActiveRequest fail for the current request number, so
        // later bridge callbacks for it are ignored. lastStatus and lastPayload are kept, so
        // restoreState can still send the last result again.
        TaskHandle task;
        synchronized (lock) {
            task = activeTask;
            active = false;
            interrupted = false;
            resumePending = false;
            taskJson = null;
            activeTask = null;
        }
        if (task != null) {
            if (stop) {
                task.cancel();
            } else {
                task.pause();
            }
        }
    }

    /**
     * 初始状态轻量预判：查询结果已显示完成时，直接返回 completed，
     * 不创建下载器。
     */
    private boolean tryStartCompleted(String taskJson) {
        // A missing status counts as 2, so only an explicit status 1 skips the download. Any parse
        // or formatter exception returns false, and start then falls back to a normal download.
        try {
            String completedJson = buildStart(taskJson);
            JSONObject json = new JSONObject(completedJson);
            if (json.optInt("status", 2) != 1) {
                return false;
            }
            Logger.info("TorriMexController",
                    "start skipped because task array is already completed");
            resetActive();
            notifyCompleted(completedJson);
            return true;
        } catch (Exception e) {
            Logger.warn("TorriMexController", "start pre-query failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * 查询最新进度并通知；全部任务项已下载完毕时按完成处理。
     */
    private boolean tryResumeProgress(String taskJson) {
        // Returning false makes restoreState send the stored payload instead. This method uses the
        // query formatter, while the pre-start check and terminal check use the full formatter.
        if (taskJson == null || taskJson.isEmpty()) {
            return false;
        }
        try {
            String queryJson = buildQuery(taskJson);
            JSONObject json = new JSONObject(queryJson);
            // An error result is not reported here; the caller falls back to the stored progress.
            if (json.optInt("status", 2) == 2) {
                return false;
            }

            ProgressTracker tracker = ProgressTracker.parseTasks(json);
            if (tracker == null) {
                return false;
            }
            // If markCompleted finds completion already sent, it sends nothing, but true is still
            // returned so the stored progress is not sent again.
            if (tracker.isComplete()) {
                markCompleted();
                return true;
            }
            // 前台最快显示 status=0，不阻塞在终态校验线程上
            notifyProgress(tracker.toJsonSafe());
            return true;
        } catch (Exception e) {
            Logger.warn("TorriMexController", "latest progress query failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * 统一请求队列的轻量预判：查询并派发最新结果，必要时停止后台任务。
     */
    private boolean tryDispatchLatest(String taskJson, int requestId) {
        // Called on the terminal-check thread. The query runs before the staleness check, so a
        // request cancelled or replaced while the query ran is discarded afterwards. A request id
        // of 0 or less skips that check.
        if (taskJson == null || taskJson.isEmpty()) {
            return false;
        }
        try {
            String queryJson = buildStart(taskJson);
            JSONObject json = new JSONObject(queryJson);
            int status = json.optInt("status", 2);
            if (requestId > 0 && !isActiveRequest(requestId)) {
                return false;
            }
            // The handle is paused, not cancelled, before the error is reported.
            if (status == 2) {
                clearTask(false);
                notifyFailed(queryJson);
                return true;
            }
            // Example: progress reached 100%, so markCompleted already set lastStatus to 3; here
            // only resetActive runs and onCompleted is not called a second time.
            if (status == 1) {
                Logger.info("TorriMexController",
                        "latest progress reconciled to completed before dispatch");
                boolean alreadyCompleted;
                synchronized (lock) {
                    alreadyCompleted = lastStatus == 3;
                }
                resetActive();
                if (!alreadyCompleted) {
                    notifyCompleted(queryJson);
                }
                return true;
            }

            // For any other status the parsed per-item progress is reported, and false is returned
            // because the download is not finished.
            ProgressTracker tracker = ProgressTracker.parseTasks(json);
            if (tracker != null) {
                String progressJson = tracker.toJsonSafe();
                if (progressJson != null && !progressJson.isEmpty()) {
                    notifyProgress(progressJson);
                }
            }
            return false;
        } catch (Exception e) {
            Logger.warn("TorriMexController", "latest dispatch query failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * 记录并通知完成 JSON。
     *
     * @param completedJson 完成的 JSON 数据
     */
    private void notifyCompleted(String completedJson) {
        // All three notify methods record the status and payload first and then call the listener,
        // so restoreState always sends again exactly what was last sent.
        recordStatus(3, completedJson);
        listener.onCompleted(completedJson);
    }

    /**
     * 记录并通知错误 JSON。
     *
     * @param errorJson 错误的 JSON 数据
     */
    private void notifyFailed(String errorJson) {
        recordStatus(2, errorJson);
        listener.onError(errorJson);
    }

    /**
     * 记录并通知进度 JSON。
     *
     * @param progressJson 进度 JSON 数据
     */
    private void notifyProgress(String progressJson) {
        recordStatus(1, progressJson);
        listener.onProgress(progressJson);
    }

    /**
     * 以 status=1 通知完成，并取消当前任务句柄。
     *
     * @return true 表示首次完成通知；false 表示已经通知过
     */
    private boolean markCompleted() {
        // The check of lastStatus makes a second completion a no-op. The handle is cancelled, but
        // active and activeTask stay set, so a terminal check queued right after still passes
        // isActiveRequest. The payload is the minimal {"status":1}, not a server result.
        TaskHandle task;
        synchronized (lock) {
            if (lastStatus == 3) {
                // 已经通知过了，为了防止重复通知直接 false 掉
                return false;
            }
            task = activeTask;
        }
        if (task != null) {
            task.cancel();
        }
        notifyCompleted(buildCompletedJson());
        return true;
    }

    /**
     * A request counts only while active is true and its number is still the latest; clearTask,
     * markInterrupted and resetActive all end it without changing the number.
     */
    private boolean isActiveRequest(int requestId) {
        synchronized (lock) {
            return active && requestId == this.requestId;
        }
    }

    /**
     * 任务项的已下载字节数达到预计大小时视为已下载完毕。
     */
    private boolean isFullyDownloaded(JSONObject task) {
        // An unknown size (0) never counts as finished: 1000/1000 gives true, 0/0 gives false, and
        // 1200/1000 gives true.
        long downloaded = task.optLong("DownloadedBytes", 0L);
        long expected = task.optLong("ExpectedSize", 0L);
        return expected > 0 && downloaded >= expected;
    }

    /**
     * Unlike isActiveRequest, this ignores active, so events for a request that was cleared but
     * not replaced still pass; only a later start or cancelAndRun blocks them.
     */
    private boolean isCurrentRequest(int requestId) {
        synchronized (lock) {
            return requestId == this.requestId;
        }
    }

    /**
     * The thread is a daemon, so a pending terminal check does not keep the process alive.
     */
    private static Thread newTerminalCheckThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "BambooTorriMexTerminalCheck");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * The queued flag is cleared only if no newer request re-queued in the meantime, so that newer
     * request's duplicate guard stays in place.
     */
    private void runDispatch(String payload, int requestId) {
        try {
            tryDispatchLatest(payload, requestId);
        } finally {
            synchronized (lock) {
                if (queuedRequestId == requestId) {
                    queued = false;
                }
            }
        }
    }

    /**
     * taskJson and the request number are kept for resumeOnForeground. Clearing active drops any
     * further bridge callbacks for this request, and interrupted plus resumePending are the flags
     * the resume path checks. The handle is already paused by the caller, so it is only detached
     * here.
     */
    private void markInterrupted() {
        synchronized (lock) {
            active = false;
            interrupted = true;
            resumePending = true;
            activeTask = null;
        }
    }

    /**
     * Runs on every activity resume, but does nothing unless background downloads are allowed, a
     * resume is pending and a task payload was kept. resumePending is cleared under the lock, so
     * two quick resumes start only one query.
     */
    private void resumeOnForeground(Activity activity) {
        String queryTaskJson;
        int resumeId;
        String lastProgressJson;
        boolean wasInterrupted;
        synchronized (lock) {
            if (!Config.readBackgroundAllowed(config) || !resumePending
                    || (!active && !interrupted) || taskJson == null || taskJson.isEmpty()) {
                return;
            }
            resumePending = false;
            queryTaskJson = taskJson;
            // The last progress is captured only if progress was the last thing sent; merging it
            // below keeps each item's bytes from falling under what the listener already saw.
            lastProgressJson = lastStatus == 1 ? lastPayload : null;
            wasInterrupted = interrupted;
            resumeId = requestId;
        }

        Logger.info("TorriMexController", "resume progress query start");
        ProgressTracker resumeTracker = null;
        String nextTasks;
        try {
            String statusJson = buildQuery(queryTaskJson);
            JSONObject json = new JSONObject(statusJson);
            int status = json.optInt("status", 2);
            Logger.info("TorriMexController",
                    "resume progress query result status=" + status + ", detail="
                            + describeTasks(json.optJSONArray("taskArray")));
            // A query error ends the request: the handle is paused and the error is reported, with
            // no restart.
            if (status == 2) {
                clearTask(false);
                notifyFailed(statusJson);
                return;
            }

            resumeTracker = ProgressTracker.parseTasks(json);
            boolean fullyDownloaded = resumeTracker != null && resumeTracker.isComplete();
            if (resumeTracker != null && lastProgressJson != null && !lastProgressJson.isEmpty()) {
                resumeTracker.mergeProgressJson(lastProgressJson);
            }

            // Finished items are filtered out. A null list, or a tracker where every item has
            // reached its size, means nothing is left to restart, so completion is sent at once
            // and the terminal check confirms it later.
            nextTasks = buildUnfinishedTasks(json);
            if (nextTasks == null || fullyDownloaded) {
                Logger.info("TorriMexController",
                        "resume progress is fully downloaded, wait async validation");
                markCompleted();
                scheduleDispatch(queryTaskJson, resumeId);
                return;
            }

            // Without a tracker, the raw query JSON is reported as progress.
            String progressJson = resumeTracker != null ? resumeTracker.toJsonSafe() : statusJson;
            if (progressJson != null && !progressJson.isEmpty()) {
                notifyProgress(progressJson);
            }
            if (wasInterrupted) {
                Logger.info("TorriMexController",
                        "background interruption detected, try restart unfinished tasks");
            }
            Logger.info("TorriMexController",
                    "resume restart taskArray=" + describeTasks(new JSONArray(nextTasks)));
        } catch (Exception e) {
            Logger.warn("TorriMexController", "resume query failed: " + e.getMessage());
            // 查询失败只回错误，不继续用旧任务暴力重启
            synchronized (lock) {
                interrupted = false;
            }
            notifyFailed(buildRestoreFailedJson("恢复下载状态失败：" + e.getMessage()));
            clearTask(false);
            return;
        }
        // Only the unfinished items are restarted, but the full original payload stays as taskJson
        // for later queries. The resume tracker merges later snapshots, so the overall percent
        // still counts items that had already finished.
        startDownload(activity, nextTasks, queryTaskJson, resumeTracker);
    }

    /**
     * Full formatter output, used by the pre-start check and the terminal dispatch.
     */
    private String buildStart(String taskJson) {
        return DownloadBatchBridge.ResponseFormatter.formatFull(taskJson);
    }

    /**
     * Query formatter output, used by restoreState and the foreground resume.
     */
    private String buildQuery(String taskJson) {
        return DownloadBatchBridge.ResponseFormatter.formatQuery(taskJson);
    }

    /**
     * 允许后台下载时按需注册 SDK 生命周期监听，注册后不主动反注册。
     */
    private void ensureRegistered() {
        // The listener is registered at most once per controller, checked under the lock; if
        // background downloads are disabled it is never registered.
        if (!Config.readBackgroundAllowed(config)) {
            return;
        }
        synchronized (lock) {
            if (registered) {
                return;
            }
            SdkManager.getInstance().registerListener(activityCallback);
            registered = true;
        }
    }

    /**
     * Example: two 100% progress callbacks for request 5 queue only one check until runDispatch
     * clears the flag. A request id of 0 or less is always queued. An empty payload schedules
     * nothing.
     */
    private void scheduleDispatch(String payload, int requestId) {
        if (payload == null || payload.isEmpty()) {
            return;
        }
        synchronized (lock) {
            if (requestId > 0 && queued && queuedRequestId == requestId) {
                return;
            }
            queued = true;
            queuedRequestId = requestId;
        }
        terminalExecutor.execute(() -> runDispatch(payload, requestId));
    }

    /**
     * True only for an active request with a kept payload while ActivityUtils reports the app is
     * not in the foreground; this decides whether an error is held back.
     */
    private boolean canResumeInBackground() {
        synchronized (lock) {
            return Config.readBackgroundAllowed(config) && active && taskJson != null && !taskJson.isEmpty()
                    && !ActivityUtils.isForeground();
        }
    }

    /**
     * Fresh start: the same payload is downloaded and tracked, and with no tracker the bridge's
     * own progress is sent unchanged.
     */
    private void startNew(Activity activity, String taskJson) {
        startDownload(activity, taskJson, taskJson, null);
    }

    /**
     * Steps: register the lifecycle listener, take a new request number, pause the old handle,
     * create the new one, start the bridge.
     */
    private void startDownload(Activity activity, String batchTaskJson, String trackingTaskJson, ProgressTracker tracker) {
        ensureRegistered();
        int seq;
        TaskHandle old;
        synchronized (lock) {
            active = true;
            interrupted = false;
            resumePending = false;
            taskJson = trackingTaskJson == null ? batchTaskJson : trackingTaskJson;
            // Incrementing the number invalidates every callback captured by earlier bridges and
            // handles.
            seq = ++requestId;
            old = activeTask;
            activeTask = null;
        }
        if (old != null) {
            old.pause();
        }

        // The handle is created outside the lock, so the request number is checked again. If
        // another start or cancel ran in between, the new handle is paused and no bridge is
        // created.
        TaskHandle taskHandle = createTaskHandle(activity, seq);
        synchronized (lock) {
            if (seq != requestId) {
                if (taskHandle != null) {
                    taskHandle.pause();
                }
                return;
            }
            activeTask = taskHandle;
        }
        if (taskHandle != null) {
            taskHandle.start();
        }

        // Every callback first checks that its captured seq is still the active request, so a
        // paused previous bridge that still reports is ignored.
        DownloadBatchBridge batchDownloader = new DownloadBatchBridge(
                new DownloadBatchBridge.Callback() {

                    // Completion clears the request, cancelling the handle, before it is recorded
                    // and reported.
                    @Override
                    public void onCompleted(String completedJson) {
                        if (!isActiveRequest(seq)) {
                            return;
                        }
                        resetActive();
                        notifyCompleted(completedJson);
                    }

                    // With a tracker, the snapshot and JSON cover all tracked items, not only the
                    // restarted ones.
                    @Override
                    public void onProgressUpdated(String progressJson,
                                                  DownloadBatchBridge.BatchProgress progress) {
                        if (!isActiveRequest(seq)) {
                            return;
                        }
                        DownloadBatchBridge.BatchProgress effective = progress;
                        if (tracker != null) {
                            effective = tracker.mergeSnapshot(progress);
                        }
                        String effectiveJson = progressJson;
                        if (tracker != null) {
                            effectiveJson = tracker.toJsonSafe();
                        }
                        // 批量进度达到 100% 只进入终态校验线程，避免卡进度条
                        if (effective.getOverallPercent() >= 100) {
                            // buildSnapshot caps the percent at 99 until every item has reached
                            // its size, so 100 here means every item is finished. Completion is
                            // sent at once and the kept payload is re-queried in the background,
                            // but the progress is still forwarded and the handle is not updated.
                            String payload;
                            synchronized (lock) {
                                payload = taskJson;
                            }
                            markCompleted();
                            scheduleDispatch(payload, seq);
                            listener.onProgressUpdated(effectiveJson, effective);
                            return;
                        }
                        if (taskHandle != null) {
                            taskHandle.updateProgress(effective.getTotalExpected(),
                                    effective.getOverallPercent(), effective.getItems());
                        }
                        listener.onProgressUpdated(effectiveJson, effective);
                    }

                    // Forwarded without recording, so restoreState never sends this event again.
                    @Override
                    public void onCompletedWithProgress(String completedJson,
                                                        DownloadBatchBridge.BatchProgress progress) {
                        if (!isActiveRequest(seq)) {
                            return;
                        }
                        listener.onCompletedWithProgress(completedJson, progress);
                    }

                    // mergeProgressJson returns the payload unchanged if it has no taskArray or
                    // cannot be parsed.
                    @Override
                    public void onProgress(String progressJson) {
                        if (!isActiveRequest(seq)) {
                            return;
                        }
                        String effective = progressJson;
                        if (tracker != null) {
                            effective = tracker.mergeProgressJson(progressJson);
                        }
                        notifyProgress(effective);
                    }

                    // In the background, the error is held back: the handle is paused and the
                    // request is marked interrupted, and resumeOnForeground retries later.
                    // Otherwise the request is cleared and the error reported.
                    @Override
                    public void onError(String errorJson) {
                        if (!isActiveRequest(seq)) {
                            return;
                        }
                        if (canResumeInBackground()) {
                            if (taskHandle != null) {
                                taskHandle.pause();
                            }
                            markInterrupted();
                            Logger.info("TorriMexController",
                                    "download interrupted in background, defer error and retry on foreground");
                            return;
                        }
                        clearTask(false);
                        notifyFailed(errorJson);
                    }
                },
                Config.readIntervalMs(config),
                Config.readRetryCount(config),
                Config.readEnabled(config)
        );
        // Replacing the bridge under the lock, then pausing the old one, makes sure only one
        // bridge is started per request; the old bridge's pause result is ignored.
        DownloadBatchBridge previous;
        synchronized (lock) {
            previous = this.downloader;
            this.downloader = batchDownloader;
        }
        if (previous != null) {
            previous.pause(() -> { });
        }
        batchDownloader.start(batchTaskJson);

    }

    /**
     * Builds a short log line from the array length and the first item only.
     */
    private String describeTasks(JSONArray taskArray) {
        if (taskArray == null) {
            return "null";
        }
        int length = taskArray.length();
        if (length == 0) {
            return "len=0";
        }
        JSONObject first = taskArray.optJSONObject(0);
        if (first == null) {
            return "len=" + length + ", first=null";
        }
        return "len=" + length
                + ", first.Index=" + first.optInt("Index", -1)
                + ", first.Url=" + first.optString("Url", "")
                + ", first.TaskStatus=" + first.optInt("TaskStatus", 0)
                + ", first.DownloadedBytes=" + first.optLong("DownloadedBytes", 0L)
                + ", first.keys=" + first.names();
    }

    /**
     * The literal fallback has the same content as the built object.
     */
    private String buildCompletedJson() {
        try {
            JSONObject result = new JSONObject();
            result.put("status", 1);
            return result.toString();
        } catch (JSONException e) {
            return "{\"status\":1}";
        }
    }

    /**
     * 通过 Config 中的工厂创建任务句柄。
     * 未配置工厂或工厂返回 null 时返回 null。
     *
     * @param activity Activity
     * @param requestId 请求ID
     * @return 任务句柄
     */
    private TaskHandle createTaskHandle(Activity activity, int requestId) {
        // With no factory, or a factory that returns no events, there is no handle and the
        // download still runs; every handle call site checks for null.
        if (Config.readFactory(config) == null) {
            return null;
        }
        TaskHandle.Events event = Config.readFactory(config).create(activity);
        if (event == null) {
            return null;
        }
        // The wrapper drops status events once the request is no longer active, and messages once
        // the request number has moved on. cancel is always passed through.
        return new TaskHandle(activity, new TaskHandle.Events() {
            @Override
            public void onStatus(String itemKey, int status, int downloadPercent, String result) {
                if (!isActiveRequest(requestId)) {
                    return;
                }
                event.onStatus(itemKey, status, downloadPercent, result);
            }

            @Override
            public void onMessage(String type, String payloadJson) {
                if (!isCurrentRequest(requestId)) {
                    return;
                }
                event.onMessage(type, payloadJson);
            }

            @Override
            public void cancel() {
                event.cancel();
            }
        });
    }

    /**
     * A null message becomes an empty string; Index -1 marks the error as not tied to any item.
     */
    private String buildRestoreFailedJson(String message) {
        try {
            JSONObject result = new JSONObject();
            result.put("status", 2);
            result.put("Index", -1);
            result.put("ErrorCode", "RESTORE_FAILED");
            result.put("Message", message == null ? "" : message);
            return result.toString();
        } catch (JSONException e) {
            return "{\"status\":2,\"Index\":-1,\"ErrorCode\":\"RESTORE_FAILED\",\"Message\":\"restore error\"}";
        }
    }

    /**
     * 根据最新状态数组收敛恢复任务。本地完成项或服务端完成项不会重复启动。
     */
    private String buildUnfinishedTasks(JSONObject statusJson) throws JSONException {
        // Example: three items, one with TaskStatus 4, one at 1000/1000 and one at 200/1000, give
        // an array holding only the last one. A missing, empty or all-finished array gives null,
        // which the caller treats as complete.
        JSONArray taskArray = statusJson.optJSONArray("taskArray");
        if (taskArray == null || taskArray.length() == 0) {
            return null;
        }
        JSONArray next = new JSONArray();
        for (int i = 0; i < taskArray.length(); i++) {
            JSONObject task = taskArray.optJSONObject(i);
            if (task == null) {
                continue;
            }
            if (task.optInt("TaskStatus", 0) == 4) {
                continue;
            }
            if (isFullyDownloaded(task)) {
                continue;
            }
            next.put(task);
        }
        if (next.length() == 0) {
            return null;
        }
        Logger.info("TorriMexController", "restore unfinished count=" + next.length());
        return next.toString();
    }

    /**
     * 根据状态和payload记录状态
     *
     * @param status 状态
     * @param payload json
     */
    private void recordStatus(int status, String payload) {
        // Status codes: 1 progress, 2 error, 3 completion; cancelAndRun resets the status to 0 and
        // the payload to null.
        synchronized (lock) {
            lastStatus = status;
            lastPayload = payload;
        }
    }

    /**
     * A single thread, so terminal checks run one at a time in the order they were queued.
     */
    private final ExecutorService terminalExecutor =
            Executors.newSingleThreadExecutor(TorriMexController::newTerminalCheckThread);

    public boolean isActive() {
        synchronized (lock) {
            return active;
        }
    }

    /**
     * 取消上一次下载任务
     * @param onComplete 取消完成后需要执行的方法
     */
    public void cancelAndRun(Runnable onComplete) {
        // The request number is raised and the recorded status cleared before clearTask, so
        // restoreState sends nothing afterwards and every old callback is dropped. With no bridge,
        // onComplete runs on the calling thread; otherwise it is passed to the bridge's pause.
        DownloadBatchBridge batchDownloader = downloader;
        downloader = null;
        synchronized (lock) {
            requestId++;
            lastPayload = null;
            lastStatus = 0;
        }
        clearTask(false);
        if (batchDownloader == null) {
            onComplete.run();
            return;
        }
        batchDownloader.pause(onComplete);
    }

    /**
     * 补发最近一次记录的下载状态。
     * 记录的是进度时，先查询最新进度，再安排一次终态检测。
     */
    public void restoreState() {
        // Fields are copied under the lock and used outside it. If clearTask already dropped
        // taskJson, the progress query fails and the stored progress is sent instead, and
        // scheduleDispatch does nothing for a null payload.
        String jsonToRestore;
        int statusToRestore;
        String queryTaskJson;
        int resumeId;
        synchronized (lock) {
            jsonToRestore = lastPayload;
            statusToRestore = lastStatus;
            queryTaskJson = taskJson;
            resumeId = requestId;
        }
        if (jsonToRestore == null || jsonToRestore.isEmpty()) {
            return;
        }
        // Progress is checked again against the latest query before it is sent, and a terminal
        // check is then queued in case the download finished while it was out of view.
        if (statusToRestore == 1) {
            if (!tryResumeProgress(queryTaskJson)) {
                listener.onProgress(jsonToRestore);
            }
            scheduleDispatch(queryTaskJson, resumeId);
        } else if (statusToRestore == 3) {
            // Completion and error are sent again as stored, without recording them a second time.
            listener.onCompleted(jsonToRestore);
        } else if (statusToRestore == 2) {
            listener.onError(jsonToRestore);
        }
    }

    /**
     * A null activity or an empty payload is ignored without any callback.
     */
    public void start(Activity activity, String payload) {
        if (activity == null || payload == null || payload.isEmpty()) {
            return;
        }
        // If the pre-start check already shows completion, completion is sent and no bridge or
        // handle is created.
        if (tryStartCompleted(payload)) {
            return;
        }
        startNew(activity, payload);
    }

    // 生命周期监听
    private final BackKeyListener activityCallback = new BackKeyListener() {

        // resumePending is set only when ActivityUtils reports the whole app in the background;
        // stopping one activity while another stays in front changes nothing.
        @Override
        public void onActivityStopped(Activity activity) {
            synchronized (lock) {
                if (!Config.readBackgroundAllowed(config) || (!active && !interrupted) || taskJson == null) {
                    return;
                }
                if (!ActivityUtils.isForeground()) {
                    resumePending = true;
                    Logger.info("TorriMexController", "download moved to background, mark resume pending");
                }
            }
        }

        // resumeOnForeground itself checks whether a resume is pending, so a resume with no prior
        // background state does nothing.
        @Override
        public void onActivityResumed(Activity activity) {
            resumeOnForeground(activity);
        }
    };

    /**
     * The setters return this for chaining. The controller keeps the same object and reads it
     * through the static readers each time, so a change made after construction affects later
     * checks.
     */
    public static class Config {

        // 是否允许后台下载，默认false
        private boolean backgroundAllowed;
        // 传给下载器的开关，默认true
        private boolean enabled = true;
        // 传给下载器的间隔毫秒数，默认500ms
        private long intervalMs = 500;
        // 传给下载器的重试次数，默认5次
        private int retryCount = 5;
        // 创建任务句柄事件回调的工厂，默认null
        private TaskHandleFactory factory;

        public Config backgroundAllowed(boolean b) {
            this.backgroundAllowed = b;
            return this;
        }

        public Config enabled(boolean b) {
            this.enabled = b;
            return this;
        }

        public Config retryCount(int count) {
            this.retryCount = count;
            return this;
        }

        public Config intervalMs(long ms) {
            this.intervalMs = ms;
            return this;
        }

        public Config factory(TaskHandleFactory builder) {
            this.factory = builder;
            return this;
        }

        static boolean readBackgroundAllowed(TorriMexController.Config config) {
            return config.backgroundAllowed;
        }

        static boolean readEnabled(TorriMexController.Config config) {
            return config.enabled;
        }

        static int readRetryCount(TorriMexController.Config config) {
            return config.retryCount;
        }

        static long readIntervalMs(TorriMexController.Config config) {
            return config.intervalMs;
        }

        static TaskHandleFactory readFactory(TorriMexController.Config config) {
            return config.factory;
        }
    }

    /**
     * Holds per-item byte counts that only ever grow, found by Index or by Url. This way the
     * progress after a restart or merge never shows less than before.
     */
    private static class ProgressTracker {

        // 进度项目
        private static class TaskProgress {
            private final int index;
            private long downloadedBytes;
            private long expectedSize;
            private String url;

            TaskProgress(int index, String url) {
                this.index = index;
                this.url = url;
            }

            static int getIndex(TaskProgress task) {
                return task.index;
            }

            static void setUrl(TaskProgress task, String url) {
                task.url = url;
            }

            static void setDownloadedBytes(TaskProgress task, long downloadedBytes) {
                task.downloadedBytes = downloadedBytes;
            }

            static String getUrl(TaskProgress task) {
                return task.url;
            }

            static long getExpectedSize(TaskProgress task) {
                return task.expectedSize;
            }

            static void setExpectedSize(TaskProgress task, long expectedSize) {
                task.expectedSize = expectedSize;
            }

            static long getDownloadedBytes(TaskProgress task) {
                return task.downloadedBytes;
            }
        }

        // 所有任务项目
        private final List<TaskProgress> tasks = new ArrayList<>();
        // 索引对应任务项目
        private final HashMap<Integer, TaskProgress> byIndex = new HashMap<>();
        // 地址对应任务项目
        private final HashMap<String, TaskProgress> byUrl = new HashMap<>();

        /**
         * Example: 250 of 1000 gives 25; 1500 of 1000 is capped at 100; an expected size of 0 or
         * less gives 0.
         */
        private static int percentOf(long downloadedBytes, long expectedSize) {
            if (expectedSize <= 0) {
                return 0;
            }
            return (int) Math.max(0, Math.min(100, downloadedBytes * 100 / expectedSize));
        }

        /**
         * Index lookup comes first. The URL is tried only if the index is negative or not yet
         * known, and an empty URL is never looked up.
         */
        private TaskProgress findTask(int index, String url) {
            if (index >= 0) {
                TaskProgress task = byIndex.get(index);
                if (task != null) {
                    return task;
                }
            }
            if (url != null && !url.isEmpty()) {
                return byUrl.get(url);
            }
            return null;
        }

        /**
         * Entries that are not objects, or that have neither Index nor Url, are skipped. If none
         * remain, null is returned, just as for a missing or empty array.
         */
        static ProgressTracker parseTasks(JSONObject json) {
            JSONArray taskArray = json.optJSONArray("taskArray");
            if (taskArray == null || taskArray.length() == 0) {
                return null;
            }
            ProgressTracker tracker = new ProgressTracker();
            for (int i = 0; i < taskArray.length(); i++) {
                JSONObject task = taskArray.optJSONObject(i);
                if (task == null) {
                    continue;
                }
                tracker.upsertTask(task.optInt("Index", -1), task.optString("Url", ""),
                        task.optLong("DownloadedBytes", 0),
                        task.optLong("ExpectedSize", 0));
            }
            return tracker.tasks.isEmpty() ? null : tracker;
        }

        /**
         *
         * @param index 编号，小于 0 表示没有编号
         * @param url 路径，与 index 都缺失时忽略该项
         * @param downloadedBytes 已下载大小，只增不减
         * @param expectedSize 预计大小，只增不减；小于已下载大小时改用已下载大小，防止卡进度
         */
        private void upsertTask(int index, String url, long downloadedBytes, long expectedSize) {
            // Example: a stored 600/1000 updated with 400/900 stays 600/1000, because both values
            // keep the larger one. An update of 1200 bytes with size 0 keeps the size 1000, then
            // raises it to 1200 because downloaded bytes exceed it. An item first seen without a
            // URL gains one, and a URL-map entry, on a later update.
            TaskProgress progress = findTask(index, url);
            if (progress == null) {
                if (index < 0 && (url == null || url.isEmpty())) {
                    return;
                }
                progress = new TaskProgress(index, url);
                tasks.add(progress);
                if (index >= 0) {
                    byIndex.put(index, progress);
                }
                if (url != null && !url.isEmpty()) {
                    byUrl.put(url, progress);
                }
            } else if ((TaskProgress.getUrl(progress) == null || TaskProgress.getUrl(progress).isEmpty())
                    && url != null && !url.isEmpty()) {
                TaskProgress.setUrl(progress, url);
                byUrl.put(url, progress);
            }

            long normalizedDownloadedBytes = Math.max(0, downloadedBytes);
            long normalizedExpectedSize = Math.max(0, expectedSize);
            TaskProgress.setDownloadedBytes(progress,
                    Math.max(TaskProgress.getDownloadedBytes(progress), normalizedDownloadedBytes));
            if (normalizedExpectedSize > 0) {
                TaskProgress.setExpectedSize(progress,
                        Math.max(TaskProgress.getExpectedSize(progress), normalizedExpectedSize));
            }
            if (TaskProgress.getExpectedSize(progress) > 0
                    && TaskProgress.getDownloadedBytes(progress) > TaskProgress.getExpectedSize(progress)) {
                TaskProgress.setExpectedSize(progress, TaskProgress.getDownloadedBytes(progress));
            }
        }

        /**
         * Each item reports its own capped percent; items with an unknown size count only toward
         * the downloaded total.
         */
        private DownloadBatchBridge.BatchProgress buildSnapshot() {
            List<DownloadBatchBridge.ItemProgress> downloadedItems = new ArrayList<>();
            long totalDownloaded = 0;
            long totalExpected = 0;
            for (TaskProgress progress : tasks) {
                long downloadedBytes = Math.max(0, TaskProgress.getDownloadedBytes(progress));
                // 预计大小大于 0 时才计入总预计大小
                long expectedSize = Math.max(0, TaskProgress.getExpectedSize(progress));
                totalDownloaded += downloadedBytes;
                // Example: items 500/1000 and 300/unknown give 800/1000 overall, which is 80%. The
                // overall percent is clamped to 100, or to 99 while any item is unfinished.
                if (expectedSize > 0) {
                    totalExpected += expectedSize;
                }
                DownloadBatchBridge.ItemProgress itemProgress = new DownloadBatchBridge.ItemProgress(
                        TaskProgress.getIndex(progress),
                        TaskProgress.getUrl(progress) == null ? "" : TaskProgress.getUrl(progress),
                        downloadedBytes,
                        expectedSize,
                        percentOf(downloadedBytes, expectedSize)
                );
                downloadedItems.add(itemProgress);
            }
            int overallPercent = percentOf(totalDownloaded, totalExpected);
            if (overallPercent >= 100 && !isComplete()) {
                overallPercent = 99;
            }
            return new DownloadBatchBridge.BatchProgress(
                    totalDownloaded, totalExpected,
                    overallPercent, downloadedItems);
        }

        /**
         * Only Index and DownloadedBytes are written for each item, under status 0; the URL and
         * expected size are left out.
         */
        private String toJson() throws JSONException {
            JSONArray array = new JSONArray();
            for (TaskProgress progress : tasks) {
                JSONObject item = new JSONObject();
                item.put("Index", TaskProgress.getIndex(progress));
                item.put("DownloadedBytes", TaskProgress.getDownloadedBytes(progress));
                array.put(item);
            }
            JSONObject result = new JSONObject();
            result.put("status", 0);
            result.put("taskArray", array);
            return result.toString();
        }

        /**
         * An empty tracker, or any item with an unknown size, counts as not complete.
         */
        synchronized boolean isComplete() {
            if (tasks.isEmpty()) {
                return false;
            }
            for (TaskProgress progress : tasks) {
                if (TaskProgress.getExpectedSize(progress) <= 0
                        || TaskProgress.getDownloadedBytes(progress) < TaskProgress.getExpectedSize(progress)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * The returned snapshot covers every tracked item, not just the items in this update.
         */
        synchronized DownloadBatchBridge.BatchProgress mergeSnapshot(DownloadBatchBridge.BatchProgress progress) {
            List<DownloadBatchBridge.ItemProgress> items = progress.getItems();
            for (DownloadBatchBridge.ItemProgress item : items) {
                // 先尝试按业务项索引命中；查不到时才按 url 兜底。
                upsertTask(item.getIndex(), item.getUrl(), item.getDownloaded(), item.getExpected());
            }
            return buildSnapshot();
        }

        /**
         * Only byte counts are taken from the JSON. Example: a stored 300 with an incoming 250
         * stays 300, and sizes are left as they were.
         */
        synchronized String mergeProgressJson(String payload) {
            try {
                JSONObject json = new JSONObject(payload);
                JSONArray taskArray = json.optJSONArray("taskArray");
                if (taskArray == null) {
                    return payload;
                }
                for (int i = 0; i < taskArray.length(); i++) {
                    JSONObject task = taskArray.optJSONObject(i);
                    if (task == null) {
                        continue;
                    }
                    upsertTask(task.optInt("Index", -1), "",
                            task.optLong("DownloadedBytes", 0),
                            0);
                }
                return toJson();
            } catch (Exception e) {
                return payload;
            }
        }

        /**
         * Returns an empty string on failure; callers check for empty before sending.
         */
        synchronized String toJsonSafe() {
            try {
                return toJson();
            } catch (JSONException e) {
                return "";
            }
        }
    }
}
