/*
 * Coordinates downloads keyed by URL. `start` sends app-private target paths to a
 * DirectDownloadTask thread and all other paths to the Android system DownloadManager, falling
 * back to the direct route when the system rejects a private path. Both routes report through
 * dispatchTaskState to the listener stored under the URL's encoded key. Progress is persisted in
 * DownloadDatabase, while in-memory maps tie system ids to URLs and hold running direct tasks. One
 * HandlerThread runs the 500 ms poll loop, the completion-broadcast follow-up and every listener
 * delivery. Snapshots reconcile the database record, the system row and the file on disk into one
 * status.
 */
package app.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import app.account.SdkManager;
import app.cps.UrlEncoder;
import log.Logger;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 下载调度器
 * <p>
 * - 用 url 标识一个下载任务；
 * - 公共目录交给系统 DownloadManager，私有目录（或被系统拒绝的路径）改用直连下载；
 * - 结合数据库记录与本地文件返回统一状态。
 * <p>
 * 状态值：0 未开始，1 等待，2 下载中，3 暂停，4 完成，5 失败，6 取消。
 */
public class DownloadDispatcher {

    /**
     * Created when the class is first used, so SdkManager must already hold a context at that
     * point; the constructor reads it immediately.
     */
    private static final DownloadDispatcher INSTANCE = new DownloadDispatcher();

    private final Context context;
    /**
     * May be null if the service lookup fails; each system-route method checks for null and then
     * reports failure or returns a neutral value.
     */
    private final DownloadManager systemManager;
    /**
     * The worker thread's Handler serializes polling, completion handling and listener delivery,
     * so callbacks reach listeners in posting order on this one thread.
     */
    private final HandlerThread workerThread;
    private final Handler handler;

    /**
     * A single reused instance, so removeCallbacks in schedulePoll and stopPollingIfIdle can find
     * every pending post of the loop.
     */
    private final Runnable pollRunnable = () -> pollActiveTasks();
    /**
     * One listener per task key. A later start with a non-null listener replaces the earlier one.
     * Terminal states and cancel remove it.
     */
    private final ConcurrentHashMap<String, DownloadTaskListener> listeners = new ConcurrentHashMap<>();
    /**
     * Paired with keysById: each put and remove touches both maps. keysById holds the raw URL so
     * it can be passed back to dispatch and database calls.
     */
    private final ConcurrentHashMap<String, Long> taskIdsByKey = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, String> keysById = new ConcurrentHashMap<>();
    /**
     * Direct tasks that have not yet reported a stopping status. The proxy listener removes
     * entries, and so does cancel; pause does not.
     */
    private final ConcurrentHashMap<String, DirectDownloadTask> directTasks = new ConcurrentHashMap<>();
    private BroadcastReceiver receiver;
    /**
     * Guards against a second registration; only the constructor calls registerCompletionReceiver.
     */
    private volatile boolean receiverRegistered = false;

    private DownloadDispatcher() {
        // 使用 applicationContext，避免持有 Activity/Service
        this.context = SdkManager.getInstance().getContext().getApplicationContext();
        this.systemManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The thread is started before getLooper is called, because getLooper returns null for a
        // thread that is not alive.
        workerThread = new HandlerThread("BambooDownloadDispatcher");
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
        // 初始化数据库
        DownloadDatabase.getInstance();
        // 启动时清理 30 天前的记录
        try {
            // The threshold is in milliseconds: 30*24*60*60*1000 = 2,592,000,000. It is computed
            // as long because it exceeds Integer.MAX_VALUE.
            DownloadDatabase.getInstance().deleteOlderThan(30L * 24 * 60 * 60 * 1000); // 30天
        } catch (Exception ex) {
            // A cleanup failure is only logged, so construction continues and the completion
            // receiver is still registered.
            Logger.logUnhandled(ex);
        }

        registerCompletionReceiver();
    }

    /** 获取单例实例 */
    public static DownloadDispatcher getInstance() {
        return INSTANCE;
    }

    // --------------------------------------------------------------------------------
    // 对外公开 API
    // --------------------------------------------------------------------------------

    /**
     * 启动下载（或继续上一次的下载）；已完成或已在进行的任务不会重复下发。
     *
     * @param url                 资源下载地址，作为任务标识
     * @param targetPath          可选的本地落盘路径；为空时落在应用外部 files 目录（不可用时为内部 files 目录）下的 Download 子目录
     * @param expectedTotalBytes  预期总大小（字节，可为 0 表示未知）
     * @param expectedChecksumMd5 预期校验值（可选，用于完整性校验）
     * @param resumeOnRestart     为 true 时校验已有文件，并把校验值传给下载任务
     * @param listener            状态回调，可为 null
     */
    public synchronized void start(String url,
                                   String targetPath,
                                   long expectedTotalBytes,
                                   String expectedChecksumMd5,
                                   boolean resumeOnRestart,
                                   DownloadTaskListener listener) {
        // A null or empty URL is ignored: no listener is stored and no callback is sent.
        if (url == null || url.isEmpty()) {
            return;
        }

        // The same key indexes listeners, taskIdsByKey and directTasks.
        String taskKey = taskKey(url);
        String safePath = resolveDestination(url, resolveFilePath(url, targetPath));
        // The listener is stored before the duplicate checks, so a repeated start reattaches a
        // callback to a task that is already running.
        if (listener != null) {
            listeners.put(taskKey, listener);
        }

        Long activeDownloadId = taskIdsByKey.get(taskKey);
        if (activeDownloadId != null) {
            Logger.info("DownloadManager", "Task already running: " + url);
            // The task is not re-enqueued, but the immediate poll makes the new listener receive
            // the current state.
            schedulePoll();
            return;
        }

        // A running direct task gets no extra state push; the new listener only hears the task's
        // next report.
        if (directTasks.containsKey(taskKey)) {
            Logger.info("DownloadManager", "Direct task already running: " + url);
            return;
        }

        // 1) 读数据库，判断是否已经下载完成
        DownloadDatabase.TaskRecord record = DownloadDatabase.getInstance().findByUrl(url);
        // Stays null when there is no record, which later makes the enqueue use safePath.
        String existingPath = null;
        if (record != null) {
            existingPath = record.path;
            // A record with a blank path reuses safePath. Either way, a path naming a directory
            // gets the URL file name appended.
            existingPath = resolveDestination(url, existingPath != null && !existingPath.isEmpty() ? record.path : safePath);
            // The record total wins when positive, then the caller's expectation, else 0 meaning
            // unknown.
            long totalForRecord = knownOrFallback(record.total, expectedTotalBytes);
            long existingSize = sizeOf(existingPath);
            // Nonzero only when the file already counts as done. With resume, the record must be
            // marked 4 and its file must pass verifiedFileSize. Without resume, the file must
            // reach the known total, or be non-empty with an unknown total while the record says
            // 4. Example without resume: total 1000 with a 1000-byte file gives 1000; a 400-byte
            // file gives 0.
            long finalizedSize = resumeOnRestart
                    ? recordedSize(record, existingPath, expectedTotalBytes, expectedChecksumMd5)
                    : resolveBytes(existingSize, totalForRecord, record.status);
            if (finalizedSize > 0) {
                // Rewrites the record as status 4, with downloaded and total both set to the
                // measured size and the old system id kept.
                recordFinished(url, existingPath, finalizedSize, record.downloadId);
                dispatchTaskState(
                        url,
                        4,
                        100,
                        finalizedSize,
                        finalizedSize,
                        existingPath,
                        "Already completed"
                );
                return;
            }

            // A second chance with resume: the validator may accept the file against the known
            // total and checksum even when the record is not marked finished.
            if (resumeOnRestart && isFileComplete(existingPath, totalForRecord, expectedChecksumMd5)) {
                // Uses the real file size, or the known total if the size reads as 0.
                existingSize = sizeOrFallback(existingPath, totalForRecord);
                recordFinished(url, existingPath, existingSize, record.downloadId);
                dispatchTaskState(
                        url,
                        4,
                        100,
                        existingSize,
                        existingSize,
                        existingPath,
                        "Already completed"
                );
                return;
            }

            // A record marked finished whose file failed the checks above is demoted. With resume,
            // a full-size or unknown-size file is treated as unusable and deleted. The record then
            // becomes paused (3) if partial bytes remain, else waiting (1).
            if (record.status == 4) {
                if (resumeOnRestart && existingSize > 0 && (totalForRecord <= 0 || existingSize >= totalForRecord)) {
                    deleteFileIfExists(existingPath);
                    existingSize = 0;
                }
                DownloadDatabase.getInstance().updateStatus(url, existingSize > 0 ? 3 : 1);
                DownloadDatabase.getInstance().updateProgress(url, existingSize, totalForRecord);
            }

            // 2) 如果 downloadId > 0，查询系统 DownloadManager 中该任务的状态；不可用则移除并重新下载
            if (record.downloadId > 0) {
                // A result of -1 (no manager, no row or a query error) matches neither branch
                // below and falls through to removal.
                int rawStatus = querySystemStatus(record.downloadId);
                if (rawStatus == DownloadManager.STATUS_RUNNING) {
                    // The maps are filled first because syncSystemTask looks the URL up through
                    // keysById. Only a successful sync keeps the system task and starts polling.
                    taskIdsByKey.put(taskKey, record.downloadId);
                    keysById.put(record.downloadId, url);
                    Logger.info("DownloadManager", "Resuming from database, downloadId=" + record.downloadId + " rawStatus=" + rawStatus);
                    if (syncSystemTask(record.downloadId)) {
                        schedulePoll();
                        return;
                    }
                }
                if (rawStatus == DownloadManager.STATUS_SUCCESSFUL) {
                    // A successful system row is read into a snapshot, which also saves it to the
                    // database. Only a confirmed status 4 ends the start; otherwise the row is
                    // discarded below.
                    TaskSnapshot synced = snapshotFromSystem(url, record.downloadId, existingPath, expectedTotalBytes, expectedChecksumMd5, resumeOnRestart);
                    if (synced != null && synced.status == 4) {
                        // The first argument selects the listener and the second is the URL
                        // reported; here both are the same URL.
                        dispatchFinalState(url, synced.url, synced.status, synced.progress, synced.downloadedBytes, synced.totalBytes, synced.path, synced.errorMessage);
                        return;
                    }
                }
                Logger.info("DownloadManager", "System task not viable (rawStatus=" + rawStatus + "), re-enqueue for " + url);
                // Any other system state (pending, paused, failed, missing or unsynced) is
                // removed, and the record's id is cleared so a new download gets enqueued.
                removeSystemTask(record.downloadId);
                DownloadDatabase.getInstance().updateDownloadId(url, 0);
            }
        }

        // Reuses the earlier attempt's file location, so the record path and the file on disk stay
        // aligned.
        String targetPathForEnqueue = existingPath != null && !existingPath.isEmpty() ? existingPath : safePath;

        if (record == null) {
            // Without a record no progress is known, so any file already at the target is deleted
            // before starting.
            deleteStaleFile(url, targetPathForEnqueue);
        }

        // Only the first system row matching the remote URL or the local file is considered. It is
        // removed unless it is the id this record owns, so a leftover system download does not
        // compete for the same target.
        SystemTaskInfo orphan = findExistingSystemTask(url, targetPathForEnqueue);
        long owningId = record == null ? 0L : record.downloadId;
        if (orphan != null && (record == null || owningId <= 0 || owningId != orphan.downloadId)) {
            Logger.info("DownloadManager", "Remove orphan system task id=" + orphan.downloadId + " status=" + orphan.rawStatus + " for " + url);
            removeSystemTask(orphan.downloadId);
        }

        // If the parent directory cannot be created, the task is reported as failed (5) and a
        // failed record with id 0 is saved instead of enqueueing.
        if (!ensureParentDirectory(targetPathForEnqueue)) {
            String warn = "Destination parent directory missing: " + targetPathForEnqueue;
            Logger.error("DownloadManager", warn);
            dispatchTaskState(url, 5, 0, 0, 0, targetPathForEnqueue, warn);
            DownloadDatabase.getInstance().saveTask(url, targetPathForEnqueue, 5, 0, 0, null, 0);
            return;
        }

        // Without resumeOnRestart no checksum is passed on to the download.
        String effectiveChecksum = resumeOnRestart ? expectedChecksumMd5 : null;
        // Here the caller's expected size wins over the record total, the reverse of the order
        // used for totalForRecord.
        long totalForDownload = knownOrFallback(expectedTotalBytes, record != null ? record.total : 0);
        startDownload(url, targetPathForEnqueue, totalForDownload, effectiveChecksum);
    }

    /**
     * Snapshot without resume semantics. It may write reconciled progress to the database but
     * deletes no files and starts nothing. Unlike resumeTask, it is not synchronized.
     */
    public TaskSnapshot prepareTask(String url, String targetPath, long expectedTotalBytes, String expectedChecksumMd5) {
        return buildSnapshot(url, targetPath, expectedTotalBytes, expectedChecksumMd5, false);
    }

    /**
     * Snapshot with resume semantics. It verifies finished files by size and checksum, may delete
     * a suspect file and drops a stale system id, so a later start re-downloads.
     */
    public synchronized TaskSnapshot resumeTask(String url, String targetPath, long expectedTotalBytes, String expectedChecksumMd5) {
        return buildSnapshot(url, targetPath, expectedTotalBytes, expectedChecksumMd5, true);
    }

    /**
     * 暂停下载任务：移除系统下载任务、暂停直连任务，并把记录标记为暂停。
     */
    public synchronized void pause(String url) {
        String taskKey = taskKey(url);
        // The system download is removed rather than paused. Its id is cleared in the database
        // below, so a later start enqueues it anew.
        Long downloadId = taskIdsByKey.remove(taskKey);
        if (downloadId != null) {
            keysById.remove(downloadId);
            removeSystemTask(downloadId);
        }
        // The direct task is not removed here; the proxy listener drops it once the task reports a
        // stopping status.
        DirectDownloadTask direct = directTasks.get(taskKey);
        if (direct != null) {
            direct.pause();
        }

        // Progress for the callback comes from the last saved record, not from the live task.
        DownloadDatabase.TaskRecord record = DownloadDatabase.getInstance().findByUrl(url);
        long currentDownloaded = record != null ? record.downloaded : 0;
        long currentTotal = record != null ? record.total : 0;
        String currentPath = record != null ? record.path : null;

        // Clearing the id keeps a later start or snapshot from consulting the removed system row.
        DownloadDatabase.getInstance().updateDownloadId(url, 0);
        // 标记为暂停（3）
        DownloadDatabase.getInstance().updateStatus(url, 3);
        dispatchTaskState(
                url,
                3,
                percentOf(currentDownloaded, currentTotal),
                currentDownloaded,
                currentTotal,
                currentPath,
                "Paused"
        );
        // Stops the poll loop only if no other system download is still tracked.
        stopPollingIfIdle();
    }

    /**
     * 暂停任务，并在直连任务真正停止后（无直连任务时立即）在工作线程执行回调。
     */
    public synchronized void pauseAndRun(String url, Runnable onDatabaseUpdated) {
        // The task is looked up before pause(), because its proxy may remove it from directTasks
        // as soon as it stops.
        DirectDownloadTask direct = directTasks.get(taskKey(url));
        pause(url);
        if (direct == null) {
            // Without a direct task, pause() has already updated the database synchronously, so
            // the callback only needs to run on the worker thread.
            handler.post(onDatabaseUpdated);
            return;
        }
        // A separate thread blocks on awaitTermination, so neither the synchronized caller nor the
        // worker handler waits for the task to wind down.
        new Thread(() -> awaitDirectPause(direct, onDatabaseUpdated), "BambooDownloadPause").start();
    }

    /**
     * 取消下载任务，并移除数据库中的记录及本地文件。
     */
    public synchronized void cancel(String url) {
        String taskKey = taskKey(url);
        Long downloadId = taskIdsByKey.remove(taskKey);
        if (downloadId != null) {
            keysById.remove(downloadId);
            removeSystemTask(downloadId);
        }
        // Unlike pause, cancel removes the direct task from the map immediately.
        DirectDownloadTask direct = directTasks.remove(taskKey);
        if (direct != null) {
            direct.cancel();
        }

        DownloadDatabase.TaskRecord record = DownloadDatabase.getInstance().findByUrl(url);
        // The record and its file are deleted only when a record exists; a file at a path the
        // database never saw stays on disk.
        if (record != null) {
            DownloadDatabase.getInstance().deleteTask(url);
            if (record.path != null) {
                try {
                    File file = new File(record.path);
                    file.delete();
                } catch (Exception ignored) {
                    // ignore
                }
            }
        }

        // The cancel callback is sent before the listener is removed. dispatchTaskState captures
        // the listener at once, so the later removal does not stop the posted delivery.
        dispatchTaskState(url, 6, 0, 0, 0, null, "Canceled");
        listeners.remove(taskKey);
        stopPollingIfIdle();
    }

    /**
     * Reconciles the database record, the system row and the file size into a TaskSnapshot. A
     * readable system row is preferred. Otherwise resumeOnRestart chooses between strict
     * verification, which may delete suspect files, and a lenient mode that only promotes finished
     * files or tracks progress.
     */
    private TaskSnapshot buildSnapshot(String url,
                                       String targetPath,
                                       long expectedTotalBytes,
                                       String expectedChecksumMd5,
                                       boolean resumeOnRestart) {
        // 默认快照（同时确保默认下载目录存在）
        TaskSnapshot fallback = new TaskSnapshot(url, resolveDestination(url, resolveTargetPath(url, targetPath)), 0, 0, 0, 0, null);
        // An empty URL returns the fallback with status 0 and touches no records.
        if (url == null || url.isEmpty()) {
            return fallback;
        }

        DownloadDatabase.TaskRecord record = DownloadDatabase.getInstance().findByUrl(url);
        String safePath = record != null ? record.path : null;
        // The record's own path wins over the requested targetPath, so the snapshot checks where
        // an earlier start actually wrote.
        safePath = resolveDestination(url, safePath != null && !safePath.isEmpty() ? record.path : resolveTargetPath(url, targetPath));
        boolean stalePrepare = false;

        if (record != null && record.downloadId > 0) {
            // Any readable system row decides the snapshot on its own.
            TaskSnapshot systemSnapshot = snapshotFromSystem(url, record.downloadId, safePath, expectedTotalBytes, expectedChecksumMd5, resumeOnRestart);
            if (systemSnapshot != null) {
                return systemSnapshot;
            }
            // With resume, a vanished system row is forgotten and the record reloaded.
            // stalePrepare then forces status 0 when no file data remains.
            if (resumeOnRestart) {
                forgetSystemTask(url, record.downloadId);
                stalePrepare = true;
                record = DownloadDatabase.getInstance().findByUrl(url);
            }
        }

        // The record total comes first, then the caller's expectation.
        long total = knownOrFallback(record != null ? record.total : 0, expectedTotalBytes);
        long downloaded = record != null ? record.downloaded : 0;
        int status = record != null ? record.status : 0;
        long size = sizeOf(safePath);
        // A running direct task blocks the lenient promotion to finished below, so a file that
        // reaches the total is not marked done while its task still runs.
        boolean active = directTasks.containsKey(taskKey(url));

        if (resumeOnRestart) {
            // The resume checks run in order: verified finished record, validator pass, partial
            // file, finished record without a file, nothing.
            long verified = recordedSize(record, safePath, expectedTotalBytes, expectedChecksumMd5);
            if (verified > 0) {
                downloaded = verified;
                total = verified;
                recordFinished(url, safePath, downloaded, record != null ? record.downloadId : 0);
                status = 4;
            } else if (isFileComplete(safePath, total, expectedChecksumMd5)) {
                downloaded = sizeOrFallback(safePath, total);
                total = downloaded;
                if (record != null) {
                    recordFinished(url, safePath, downloaded, record.downloadId);
                }
                status = 4;
            } else if (size > 0) {
                // A full-size or unknown-size file on a finished record has already failed
                // verification above, so it is deleted and the task restarts from 0.
                if (status == 4 && (total <= 0 || size >= total)) {
                    deleteFileIfExists(safePath);
                    downloaded = 0;
                    status = 0;
                } else if (total <= 0 || size < total) {
                    downloaded = total > 0 ? Math.min(size, total) : size;
                    if (status == 4 || status == 0) {
                        status = 3;
                    }
                } else {
                    deleteFileIfExists(safePath);
                    downloaded = 0;
                    status = 0;
                }
                if (record != null) {
                    DownloadDatabase.getInstance().updateStatus(url, status);
                    DownloadDatabase.getInstance().updateProgress(url, downloaded, total);
                }
            } else if (status == 4) {
                downloaded = 0;
                status = 0;
                if (record != null) {
                    DownloadDatabase.getInstance().updateStatus(url, status);
                    DownloadDatabase.getInstance().updateProgress(url, downloaded, total);
                }
            } else {
                if (stalePrepare) {
                    status = 0;
                }
            }
        } else {
            // Lenient path: a finished record with a file reports the file size and never lowers
            // the total.
            if (status == 4 && size > 0) {
                downloaded = size;
                total = Math.max(total, size);
            } else if (!active && reachedTarget(size, total)) {
                downloaded = size;
                total = Math.max(total, size);
                if (record != null) {
                    recordFinished(url, safePath, size, record.downloadId);
                }
                status = 4;
            } else if (size > 0) {
                downloaded = total > 0 ? Math.min(size, total) : size;
                total = Math.max(total, downloaded);
                if (status == 0) {
                    status = 2;
                }
                if (record != null) {
                    DownloadDatabase.getInstance().updateProgress(url, downloaded, total);
                    DownloadDatabase.getInstance().updateStatus(url, status);
                    DownloadDatabase.getInstance().updateProgress(url, downloaded, total);
                }
            } else if (status == 4) {
                downloaded = 0;
                status = 0;
                if (record != null) {
                    DownloadDatabase.getInstance().updateStatus(url, status);
                    DownloadDatabase.getInstance().updateProgress(url, downloaded, total);
                }
            }
        }

        return new TaskSnapshot(
                url,
                safePath,
                status,
                percentOf(downloaded, total),
                downloaded,
                total,
                null
        );
    }

    /**
     * Builds a snapshot from one system DownloadManager row and saves it to the database. Returns
     * null when the manager is missing, the row does not exist or the query throws, which callers
     * treat as a stale id.
     */
    private TaskSnapshot snapshotFromSystem(String url,
                                            long downloadId,
                                            String fallbackPath,
                                            long expectedTotalBytes,
                                            String expectedChecksumMd5,
                                            boolean resumeOnRestart) {
        if (systemManager == null) {
            return null;
        }
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        try (Cursor cursor = systemManager.query(query)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            int rawStatus = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            String localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
            String path = localPathOf(localUri);
            // The caller's path overrides the row's local URI, so the file checks look at the path
            // the record expects.
            if (fallbackPath != null && !fallbackPath.isEmpty()) {
                path = fallbackPath;
            }

            int status = mapSystemStatus(rawStatus);
            total = knownOrFallback(total, expectedTotalBytes);
            long localSize = sizeOf(path);
            // Takes the larger of the system byte count and the local file size, so completion can
            // be detected from either source.
            long reached = Math.max(downloaded, localSize);

            // Without resume, reaching a known total counts as finished even if the system row has
            // not reported success.
            if (!resumeOnRestart && status != 4 && reachedTarget(reached, total)) {
                status = 4;
                total = Math.max(total, reached);
                downloaded = reached;
            }

            if (status == 4) {
                // With resume, a finished row must pass verifiedFileSize; otherwise the same
                // delete-or-partial rules as buildSnapshot apply.
                long verified = resumeOnRestart ? verifiedFileSize(path, expectedTotalBytes, expectedChecksumMd5) : 0;
                if (verified > 0) {
                    downloaded = verified;
                    total = downloaded;
                } else if (resumeOnRestart) {
                    if (!isFileComplete(path, total, expectedChecksumMd5)) {
                        // A full-size or unknown-size file that failed verification is deleted and
                        // reset. A smaller file becomes paused progress. Example: total 1000 with
                        // 300 local bytes gives downloaded 300 and status 3.
                        if (localSize > 0 && (total <= 0 || localSize >= total)) {
                            deleteFileIfExists(path);
                            downloaded = 0;
                            status = 0;
                        } else {
                            downloaded = total > 0 ? Math.min(localSize, total) : localSize;
                            status = downloaded > 0 ? 3 : 0;
                        }
                    } else {
                        downloaded = sizeOrFallback(path, total);
                        total = downloaded;
                    }
                } else {
                    downloaded = localSize > 0 ? localSize : downloaded;
                    total = Math.max(total, downloaded);
                }
            }

            DownloadDatabase.TaskRecord record = DownloadDatabase.getInstance().findByUrl(url);
            // An existing record keeps its own id even if it differs from downloadId, so the row
            // queried here does not replace the record's owner.
            long owningDownloadId = record != null ? record.downloadId : downloadId;
            DownloadDatabase.getInstance().saveTask(url, path, status, downloaded, total, null, owningDownloadId);
            return new TaskSnapshot(
                    url,
                    path,
                    status,
                    percentOf(downloaded, total),
                    downloaded,
                    total,
                    null
            );
        } catch (Exception e) {
            Logger.error("DownloadManager", "query snapshot failed: " + e.getMessage());
            return null;
        }
    }

    // --------------------------------------------------------------------------------
    // 内部实现：DownloadManager 调度、状态同步
    // --------------------------------------------------------------------------------

    private void startDownload(String url, String targetPath, long expectedTotalBytes, String checksum) {
        // Private paths skip the system manager and go straight to the direct downloader; all
        // other paths try the system manager first.
        if (isPrivateDestination(targetPath)) {
            startDirectDownload(url, targetPath, expectedTotalBytes, checksum);
            return;
        }
        enqueueSystemDownload(url, targetPath, expectedTotalBytes, checksum);
    }

    private void enqueueSystemDownload(String url, String targetPath, long expectedTotalBytes, String checksum) {
        if (systemManager == null) {
            dispatchTaskState(url, 5, 0, 0, 0, targetPath, "System DownloadManager unavailable");
            return;
        }

        try {
            // Any old file at the target is deleted first, so this route always starts from an
            // empty target and does not reuse partial data.
            deleteFileIfExists(targetPath);
            Uri resource = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(resource);
            // Allowed on any network, and hidden from the Downloads UI and the notification shade.
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            request.setVisibleInDownloadsUi(false);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setDestinationUri(Uri.fromFile(new File(targetPath)));

            long downloadId = systemManager.enqueue(request);
            String taskKey = taskKey(url);
            // The maps are set before the record is saved and polling starts, so the first poll
            // can resolve the id.
            taskIdsByKey.put(taskKey, downloadId);
            keysById.put(downloadId, url);

            // Negative expected sizes are stored as 0.
            DownloadDatabase.getInstance().saveTask(url, targetPath, 1, 0, Math.max(0, expectedTotalBytes), null, downloadId);
            dispatchTaskState(url, 1, 0, 0, 0, targetPath, "Pending");
            schedulePoll();
            Logger.info("DownloadManager", "Enqueued task: " + url + " -> " + targetPath + ", id=" + downloadId);
        } catch (Exception e) {
            // Only private paths fall back to the direct route. Any other failure is reported as
            // status 5 with the exception message, and a failed record is saved.
            if (isPrivatePathRejection(targetPath, e)) {
                Logger.warn("DownloadManager", "System DownloadManager rejected private path, fallback to direct download: " + targetPath + ", reason=" + e.getMessage());
                startDirectDownload(url, targetPath, expectedTotalBytes, checksum);
                return;
            }
            Logger.error("DownloadManager", "enqueue failed: " + e.getMessage());
            dispatchTaskState(url, 5, 0, 0, 0, targetPath, e.getMessage());
            DownloadDatabase.getInstance().saveTask(url, targetPath, 5, 0, 0, null, 0);
        }
    }

    /**
     * Each pass syncs every tracked system id, then reposts itself 500 ms later while any remain.
     * Terminal states drop ids inside syncSystemTask, which ends the loop.
     */
    private void pollActiveTasks() {
        if (keysById.isEmpty()) {
            return;
        }
        // The ids are copied first because syncSystemTask removes entries during the loop.
        ArrayList<Long> ids = new ArrayList<>(keysById.keySet());
        for (long downloadId : ids) {
            syncSystemTask(downloadId);
        }
        if (!keysById.isEmpty()) {
            handler.postDelayed(pollRunnable, 500);
        }
    }

    /**
     * Reads one system row, saves it and notifies the listener, returning true when the row was
     * read. A missing row makes the id forgotten. An unknown id or a missing manager returns false
     * and changes nothing.
     */
    private boolean syncSystemTask(long downloadId) {
        String url = keysById.get(downloadId);
        if (url == null || systemManager == null) {
            return false;
        }
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        try (Cursor cursor = systemManager.query(query)) {
            if (cursor == null || !cursor.moveToFirst()) {
                forgetSystemTask(url, downloadId);
                return false;
            }

            int rawStatus = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
            String localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
            String localPath = localPathOf(localUri);

            DownloadDatabase.TaskRecord existing = DownloadDatabase.getInstance().findByUrl(url);
            String path = existing != null ? existing.path : null;
            if (path == null || path.isEmpty()) {
                path = localPath;
            }
            int status = mapSystemStatus(rawStatus);
            // The system total comes first, then the record total.
            long knownTotal = knownOrFallback(total, existing != null ? existing.total : 0);

            // 系统尚未报告完成、但已下载字节达到总大小时按完成处理
            if (status != 4 && reachedTarget(downloaded, knownTotal)) {
                status = 4;
                total = knownTotal;
            }

            // For a finished task the file size on disk is authoritative. With no file, the byte
            // count only raises the total. Example: downloaded 1200, total 1000 and no file give
            // total 1200.
            if (status == 4) {
                long fileSize = sizeOf(path);
                if (fileSize > 0) {
                    downloaded = fileSize;
                    total = fileSize;
                } else if (downloaded > 0 && (total <= 0 || downloaded > total)) {
                    total = downloaded;
                }
            }

            DownloadDatabase.getInstance().saveTask(url, path, status, downloaded, total, null,
                    existing != null ? existing.downloadId : downloadId);
            // A COLUMN_REASON of 0 sends no message; any other reason code is sent as its decimal
            // string.
            dispatchTaskState(url, status, percentOf(downloaded, total), downloaded, total, path, reason == 0 ? null : String.valueOf(reason));

            // Terminal states (4, 5, 6) end tracking. The listener is dropped too, so a later
            // start must pass a new one to hear anything.
            if (isTerminal(status)) {
                keysById.remove(downloadId);
                taskIdsByKey.remove(taskKey(url));
                listeners.remove(taskKey(url));
            }
            return true;
        } catch (Exception e) {
            Logger.error("DownloadManager", "query failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns the raw system status, or -1 when the manager, the row or the query is unavailable.
     */
    private int querySystemStatus(long downloadId) {
        if (systemManager == null) {
            return -1;
        }
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        try (Cursor cursor = systemManager.query(query)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            }
        } catch (Exception e) {
            Logger.error("DownloadManager", "querySystemTaskRawStatus failed: " + e.getMessage());
        }
        return -1;
    }

    private void removeSystemTask(long downloadId) {
        if (systemManager == null) {
            return;
        }
        try {
            systemManager.remove(downloadId);
        } catch (Exception e) {
            Logger.error("DownloadManager", "remove task failed: " + e.getMessage());
        }
    }

    /**
     * onReceive only resolves the URL, then posts the sync to the worker handler, so database and
     * listener work run on the worker thread.
     */
    private void registerCompletionReceiver() {
        if (receiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        if (downloadId < 0) {
                            return;
                        }
                        // An id missing from the maps is looked up by id in the database and
                        // re-added, so syncSystemTask can resolve it.
                        String url = keysById.get(downloadId);
                        if (url == null) {
                            DownloadDatabase.TaskRecord record = DownloadDatabase.getInstance().findByDownloadId(downloadId);
                            if (record != null) {
                                url = record.url;
                                String taskKey = taskKey(url);
                                taskIdsByKey.put(taskKey, downloadId);
                                keysById.put(downloadId, url);
                            }
                        }
                        // Ids unknown to both the maps and the database are ignored.
                        if (url == null) {
                            return;
                        }
                        handler.post(() -> onSystemTaskDone(downloadId));
                    }
                };
        // The flag exists only from API 33; older versions use the two-argument form. The
        // broadcast comes from the downloads provider (another uid), so it must be exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        receiverRegistered = true;
    }

    /**
     * Runs on the worker thread: syncs the finished row, then stops polling if nothing else is
     * tracked.
     */
    private void onSystemTaskDone(long downloadId) {
        syncSystemTask(downloadId);
        stopPollingIfIdle();
    }

    // --------------------------------------------------------------------------------
    // 私有辅助方法：直传、路径解析、快照、清理
    // --------------------------------------------------------------------------------

    /**
     * 直连下载：用于私有目录，或系统 DownloadManager 拒绝的路径。
     */
    private void startDirectDownload(String url, String targetPath, long expectedTotalBytes, String checksum) {
        // Wraps dispatch in a proxy that drops the task from directTasks once it reports status 3,
        // 4, 5, 6, 7, 8 or 9, so a later start can launch it again.
        String taskKey = taskKey(url);
        DownloadTaskListener proxy = new DownloadTaskListener() {
            @Override
            public void onTaskChanged(String u, int status, int progress, long downloaded, long total, String path, String errorMessage) {
                if (status == 4 || status == 5 || status == 6 || status == 3
                        || status == 7 || status == 8 || status == 9) {
                    directTasks.remove(taskKey);
                }
                dispatchTaskState(u, status, progress, downloaded, total, path, errorMessage);
            }
        };
        DirectDownloadTask task = new DirectDownloadTask(url, targetPath, expectedTotalBytes, checksum, proxy);
        // Registered before the thread starts, so an immediate status report finds the entry to
        // remove.
        directTasks.put(taskKey, task);
        // Each direct download gets its own plain thread, named after the task key.
        Thread downloadThread = new Thread(task, "BambooDirectDownload-" + taskKey);
        downloadThread.start();
        Logger.info("DownloadManager", "Enqueued direct task: " + url + " -> " + targetPath);
    }

    /**
     * If the wait is interrupted, the callback is not run and the interrupt flag is restored.
     */
    private void awaitDirectPause(DirectDownloadTask task, Runnable onDatabaseUpdated) {
        try {
            task.awaitTermination();
            handler.post(onDatabaseUpdated);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Logger.warn("DownloadManager", "等待下载暂停被中断");
        }
    }

    private boolean isPrivateDestination(String targetPath) {
        return isPrivatePath(targetPath);
    }

    /**
     * Decides from the exception message. A null message, or one containing any of three known
     * fragments, counts as a rejection, but only for paths that isPrivatePath accepts.
     */
    private boolean isPrivatePathRejection(String targetPath, Exception error) {
        if (!isPrivatePath(targetPath)) {
            return false;
        }
        String message = error == null ? null : error.getMessage();
        return message == null
                || message.contains("Inserting private file")
                || message.contains("not allowed")
                || message.contains("MediaProvider");
    }

    /**
     * Returns true for app-specific storage: any path containing an Android/data or Android/obb
     * segment, or starting with this app's internal files dir, its external files dir, or that
     * dir's parent. Backslashes are normalized only for the segment checks.
     */
    private boolean isPrivatePath(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        String value = path.replace('\\', '/');
        if (value.contains("/Android/data/") || value.contains("/Android/obb/")) {
            return true;
        }
        String privateRoot = "/Android/data/" + context.getPackageName();
        if (value.contains(privateRoot + "/") || value.endsWith(privateRoot)) {
            return true;
        }
        privateRoot = "/Android/obb/" + context.getPackageName();
        if (value.contains(privateRoot + "/") || value.endsWith(privateRoot)) {
            return true;
        }
        File filesDir = context.getFilesDir();
        if (filesDir != null && path.startsWith(filesDir.getAbsolutePath())) {
            return true;
        }
        File externalFiles = context.getExternalFilesDir(null);
        if (externalFiles != null) {
            if (path.startsWith(externalFiles.getAbsolutePath())) {
                return true;
            }
            // The parent of the external files dir also covers the app's other external folders,
            // such as its cache.
            File parent = externalFiles.getParentFile();
            return parent != null && path.startsWith(parent.getAbsolutePath());
        }
        return false;
    }

    /**
     * Returns the measured size only when it proves completion; 0 means not proven finished.
     */
    private long resolveBytes(long measured, long expected, int status) {
        long bytes = measured;
        if (bytes <= 0) {
            return 0;
        }
        if (reachedTarget(bytes, expected)) {
            return bytes;
        }
        if (expected <= 0 && status == 4) {
            return bytes;
        }
        return 0;
    }

    /**
     * An empty URL skips file name derivation and returns targetPath as given, or an empty string
     * for null.
     */
    private String resolveTargetPath(String url, String targetPath) {
        if (url == null || url.isEmpty()) {
            return targetPath == null ? "" : targetPath;
        }
        return resolveFilePath(url, targetPath);
    }

    /**
     * Only paths starting with '/' are absolute. Anything else, including names with subfolders,
     * goes under downloadDir, and an empty or null name is taken from the URL.
     */
    private String resolveFilePath(String url, String targetPath) {
        File target;
        if (targetPath != null && targetPath.startsWith("/")) {
            target = new File(targetPath);
        } else {
            String fileName = (targetPath == null || targetPath.isEmpty())
                    ? fileNameFromUrl(url)
                    : targetPath;
            File baseDir = downloadDir();
            target = new File(baseDir, fileName);
        }
        return target.getAbsolutePath();
    }

    /**
     * Appends the URL file name when the path ends in a separator or names an existing directory.
     * A file path that does not exist yet is returned unchanged.
     */
    private String resolveDestination(String url, String targetPath) {
        if (targetPath == null || targetPath.isEmpty()) {
            return targetPath;
        }
        boolean pointsToDirectory = targetPath.endsWith("/") || targetPath.endsWith(File.separator);
        if (pointsToDirectory) {
            return new File(targetPath, fileNameFromUrl(url)).getAbsolutePath();
        }
        File target = new File(targetPath);
        if (target.exists() && target.isDirectory()) {
            return new File(target, fileNameFromUrl(url)).getAbsolutePath();
        }
        return targetPath;
    }

    /**
     * Uses the app's external files dir, or the internal files dir when that is null, plus
     * Environment.DIRECTORY_DOWNLOADS. The directory is created on demand, and the mkdirs result
     * is not checked here.
     */
    private File downloadDir() {
        Context sdkContext = SdkManager.getInstance().getContext();
        File baseDir = sdkContext.getExternalFilesDir(null);
        if (baseDir == null) {
            baseDir = sdkContext.getFilesDir();
        }
        File downloads = new File(baseDir, Environment.DIRECTORY_DOWNLOADS);
        if (!downloads.exists()) {
            downloads.mkdirs();
        }
        return downloads;
    }

    private String taskKey(String url) {
        return UrlEncoder.encode(url);
    }

    private boolean isFileComplete(String path, long totalSize, String checksum) {
        return DownloadFileValidator.verify(path, totalSize, checksum);
    }

    /**
     * Returns the file size only when the file is non-empty, at least the expected size when that
     * is known, and accepted by the validator. The validator gets the actual size when a checksum
     * is given and 0 otherwise. Example: expected 1000 with a 900-byte file returns 0 without
     * calling the validator.
     */
    private long verifiedFileSize(String path, long expectedTotalBytes, String checksum) {
        long actualSize = DownloadFileValidator.getFileSize(path);
        if (actualSize <= 0) {
            return 0;
        }
        if (expectedTotalBytes > 0 && actualSize < expectedTotalBytes) {
            return 0;
        }
        if (!isFileComplete(path, isNotBlank(checksum) ? actualSize : 0, checksum)) {
            return 0;
        }
        return actualSize;
    }

    /**
     * Only records already marked finished (4) are verified, and the larger of the record total
     * and the expectation is the minimum size.
     */
    private long recordedSize(DownloadDatabase.TaskRecord record, String path, long expectedTotalBytes, String checksum) {
        if (record == null || record.status != 4) {
            return 0;
        }
        long expectedSize = maxOfKnown(record.total, expectedTotalBytes);
        return verifiedFileSize(path, expectedSize, checksum);
    }

    /**
     * An unknown total (0 or less) never counts as reached.
     */
    private boolean reachedTarget(long downloaded, long total) {
        return total > 0 && downloaded >= total;
    }

    /**
     * Finished, failed and canceled only; paused (3) is not terminal, so pausing keeps the
     * listener.
     */
    private boolean isTerminal(int status) {
        return status == 4 || status == 5 || status == 6;
    }

    private String fileNameFromUrl(String url) {
        String value = url;
        int q = value.indexOf('?');
        if (q >= 0) {
            value = value.substring(0, q);
        }
        int slash = value.lastIndexOf('/');
        if (slash >= 0) {
            value = value.substring(slash + 1);
        }
        if (value.isEmpty()) {
            return taskKey(url) + ".dat";
        }
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    private String localPathOf(String localUri) {
        if (localUri == null || localUri.isEmpty()) {
            return "";
        }
        if (localUri.startsWith("file://")) {
            return Uri.parse(localUri).getPath();
        }
        return localUri;
    }

    /**
     * Maps system statuses onto this class's codes, and any unknown value maps to 0. Cancel (6)
     * has no system counterpart.
     */
    private int mapSystemStatus(int raw) {
        if (raw == DownloadManager.STATUS_PENDING) {
            return 1;
        }
        if (raw == DownloadManager.STATUS_RUNNING) {
            return 2;
        }
        if (raw == DownloadManager.STATUS_PAUSED) {
            return 3;
        }
        if (raw == DownloadManager.STATUS_SUCCESSFUL) {
            return 4;
        }
        if (raw == DownloadManager.STATUS_FAILED) {
            return 5;
        }
        return 0;
    }

    private void recordFinished(String url, String path, long size, long downloadId) {
        // Negative sizes are stored as 0.
        long safeSize = Math.max(0, size);
        DownloadDatabase.getInstance().saveTask(url, path, 4, safeSize, safeSize, null, downloadId);
    }

    /**
     * Integer percent clamped to 0..100, with an unknown total giving 0. Example: 999 of 1000
     * gives 99, and 1200 of 1000 gives 100.
     */
    private int percentOf(long downloaded, long total) {
        if (total <= 0) {
            return 0;
        }
        long percent = downloaded * 100 / total;
        return (int) Math.max(0, Math.min(100, percent));
    }

    private void dispatchTaskState(String url,
                                   int status,
                                   int progress,
                                   long downloadedBytes,
                                   long totalBytes,
                                   String path,
                                   String errorMessage) {
        // The listener is read now and captured, so a later removal from the map does not cancel a
        // delivery already posted. With no listener, the state is dropped.
        DownloadTaskListener listener = listeners.get(taskKey(url));
        if (listener != null) {
            handler.post(() -> deliverTaskState(listener, url, status, progress, downloadedBytes, totalBytes, path, errorMessage));
        }
    }

    private void dispatchFinalState(String resourceId,
                                    String resourceUrl,
                                    int status,
                                    int progress,
                                    long downloadedBytes,
                                    long totalBytes,
                                    String path,
                                    String errorMessage) {
        // The listener is chosen by resourceId, but resourceUrl is the URL reported to it.
        DownloadTaskListener listener = listeners.get(taskKey(resourceId));
        if (listener != null) {
            handler.post(() -> deliverTaskStateAsync(listener, resourceUrl, status, progress, downloadedBytes, totalBytes, path, errorMessage));
        }
    }

    /**
     * 在工作线程把状态变更交给监听器。
     */
    private static void deliverTaskState(DownloadTaskListener listener,
                                         String url,
                                         int status,
                                         int progress,
                                         long downloadedBytes,
                                         long totalBytes,
                                         String path,
                                         String errorMessage) {
        listener.onTaskChanged(url, status, progress, downloadedBytes, totalBytes, path, errorMessage);
    }

    /**
     * Performs the same delivery as deliverTaskState; both run on the worker thread through the
     * posts above.
     */
    private static void deliverTaskStateAsync(DownloadTaskListener listener,
                                              String url,
                                              int status,
                                              int progress,
                                              long downloadedBytes,
                                              long totalBytes,
                                              String path,
                                              String errorMessage) {
        listener.onTaskChanged(url, status, progress, downloadedBytes, totalBytes, path, errorMessage);
    }

    private long maxOfKnown(long a, long b) {
        // Negative inputs count as 0, so the result is never negative.
        return Math.max(Math.max(0, a), Math.max(0, b));
    }

    private long knownOrFallback(long primary, long fallback) {
        // Example: (0, 500) gives 500, and (-1, -1) gives 0.
        return primary > 0 ? primary : Math.max(0, fallback);
    }

    private long sizeOf(String path) {
        return DownloadFileValidator.getFileSize(path);
    }

    private long sizeOrFallback(String path, long fallback) {
        long size = sizeOf(path);
        return size > 0 ? size : Math.max(0, fallback);
    }

    private boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * A path with no parent counts as valid. Otherwise a missing parent is created and the mkdirs
     * result returned.
     */
    private boolean ensureParentDirectory(String targetPath) {
        if (targetPath == null || targetPath.isEmpty()) {
            return false;
        }
        File targetFile = new File(targetPath);
        File parent = targetFile.getParentFile();
        if (parent == null || parent.exists()) {
            return true;
        }
        return parent.mkdirs();
    }

    /**
     * Deletion errors are logged, never thrown; a null or empty path is ignored.
     */
    private void deleteFileIfExists(String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        try {
            File file = new File(path);
            if (file.exists()) {
                boolean deleted = file.delete();
                Logger.info("DownloadManager", "Deleted old file before re-enqueue: " + path + ", success=" + deleted);
            }
        } catch (Exception e) {
            Logger.error("DownloadManager", "deleteFileIfExists failed: " + e.getMessage());
        }
    }

    /**
     * Iterates every row the unfiltered query returns and reports the first match by remote URL or
     * local file. Query errors and no match both give null.
     */
    private SystemTaskInfo findExistingSystemTask(String url, String expectedPath) {
        if (systemManager == null) {
            return null;
        }
        DownloadManager.Query query = new DownloadManager.Query();
        try (Cursor cursor = systemManager.query(query)) {
            if (cursor == null) {
                return null;
            }
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                String remoteUrl = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));
                String localPath = localPathOf(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)));
                if (matchesSystemTask(url, expectedPath, remoteUrl, localPath)) {
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    return new SystemTaskInfo(id, status);
                }
            }
        } catch (Exception e) {
            Logger.error("DownloadManager", "findExistingSystemTask failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * URL equality wins. Otherwise both paths must be non-empty and equal as strings.
     */
    private boolean matchesSystemTask(String url, String expectedPath, String remoteUrl, String localPath) {
        if (url != null && !url.isEmpty() && url.equals(remoteUrl)) {
            return true;
        }
        if (expectedPath == null || expectedPath.isEmpty()) {
            return false;
        }
        return localPath != null && !localPath.isEmpty() && expectedPath.equals(localPath);
    }

    /**
     * The database id is cleared only if it still points at this id, so a newer id saved for the
     * URL is kept.
     */
    private void forgetSystemTask(String url, long downloadId) {
        keysById.remove(downloadId);
        taskIdsByKey.remove(taskKey(url));
        DownloadDatabase.TaskRecord record = DownloadDatabase.getInstance().findByUrl(url);
        if (record != null && record.downloadId == downloadId) {
            DownloadDatabase.getInstance().updateDownloadId(url, 0);
        }
    }

    /**
     * Only an existing regular file is removed; directories are left alone.
     */
    private void deleteStaleFile(String url, String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        try {
            File file = new File(path);
            if (!file.exists() || file.isDirectory()) {
                return;
            }
            Logger.info("DownloadManager", "No DB state for task, delete stale file before restart: "
                    + url + " -> " + path + ", size=" + file.length());
            file.delete();
        } catch (Exception e) {
            Logger.error("DownloadManager", "clearStaleFileIfExists failed: " + e.getMessage());
        }
    }

    /**
     * Removing first keeps at most one pending poll, so repeated calls do not start parallel
     * loops.
     */
    private void schedulePoll() {
        handler.removeCallbacks(pollRunnable);
        handler.post(pollRunnable);
    }

    /**
     * A pass already running still finishes, and it reposts itself only while ids remain.
     */
    private void stopPollingIfIdle() {
        if (keysById.isEmpty()) {
            handler.removeCallbacks(pollRunnable);
        }
    }

    // --------------------------------------------------------------------------------
    // 快照与内部结构
    // --------------------------------------------------------------------------------

    private static final class SystemTaskInfo {
        final long downloadId;
        /**
         * Kept only for the orphan-removal log message.
         */
        final int rawStatus;

        SystemTaskInfo(long downloadId, int rawStatus) {
            this.downloadId = downloadId;
            this.rawStatus = rawStatus;
        }
    }

    /**
     * Immutable result of prepareTask and resumeTask. Status uses the class codes, and progress is
     * the percent from percentOf.
     */
    public static class TaskSnapshot {
        public final String url;
        public final String path;
        public final int status;
        public final int progress;
        public final long downloadedBytes;
        public final long totalBytes;
        public final String errorMessage;

        public TaskSnapshot(String url,
                            String path,
                            int status,
                            int progress,
                            long downloadedBytes,
                            long totalBytes,
                            String errorMessage) {
            this.url = url;
            this.path = path;
            this.status = status;
            this.progress = progress;
            this.downloadedBytes = downloadedBytes;
            this.totalBytes = totalBytes;
            this.errorMessage = errorMessage;
        }
    }
}
