/*
 * Downloads one URL into one file over HTTP, resuming from the bytes already on disk, and persists
 * each state change through DownloadDatabase keyed by the URL while reporting it to an optional
 * listener. run calls doDownload, which checks for a stop request and prepares the file. It then
 * drives downloadLoop, which calls runDownload once per attempt; a retryable failure saves
 * progress and waits, with backoff, for the network until a deadline, while a fatal one records
 * failure. Other threads call pause, cancel or the network callback, which set volatile flags and
 * close the shared connection and stream so a blocked read returns and the task thread notices the
 * flag.
 */
package app.download;

import android.net.Network;

import log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

/**
 * HTTP 直链下载工作任务。
 *
 * <p>单个 URL 对应一个文件，支持断点续传、暂停和取消。连接中断或默认网络切换后，
 * 任务保留已下载的数据，在限定时间内等待网络恢复后续传，超时则记为失败。</p>
 *
 * <p>为了避免 Socket 长时间卡在阻塞读取，任务持有当前 HttpURLConnection 引用。用户暂停 / 取消
 * 时由任意线程调用 {@link #pause()} / {@link #cancel()} 关闭连接，运行线程随即退出。</p>
 */
public class DirectDownloadTask implements Runnable {
    private static final String TAG = "DownloadTask";
    /**
     * Each read from the response fills at most this many bytes (8 KiB) before they are written to
     * the file.
     */
    private static final int BUFFER_SIZE = 8 * 1024;
    /** 进度写库与 UI 通知的节流间隔（毫秒）。 */
    private static final long PROGRESS_UPDATE_INTERVAL_MS = 200;
    /** 连接中断后等待网络恢复的最长时间（毫秒）。 */
    private static final long DEFAULT_NETWORK_WAIT_TIMEOUT_MS = 60L * 1000L;
    /**
     * Upper bound on each network wait or sleep slice, so pause and cancel are rechecked at least
     * every 500 ms while waiting.
     */
    private static final long NETWORK_WAIT_SLICE_MS = 500L;
    /**
     * restartFromZero throws a fatal error once retryCount reaches this value, so only one reset
     * from zero is allowed without new data being written in between.
     */
    private static final int MAX_SAME_OFFSET_RESTARTS = 1;

    // 下载记录与回调使用的状态码
    private static final int STATE_DOWNLOADING = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_FINISHED = 4;
    private static final int STATE_FAILED = 5;
    private static final int STATE_CANCELLED = 6;
    /**
     * Used only by failTimeout, so a lost network that never returned is told apart from
     * STATE_FAILED.
     */
    private static final int STATE_NETWORK_TIMEOUT = 8;

    private final String url;
    private final String filePath;
    /**
     * Clamped to at least 0 by the constructor; 0 means unknown, and any positive value overrides
     * the totals reported by the server or stored in the record.
     */
    private final long expectedSize;
    /**
     * Passed unchanged to DownloadFileValidator.verify on each completion check.
     */
    private final String checksum;
    /**
     * May be null; notifyListener then skips the callback.
     */
    private final DownloadTaskListener listener;
    private final NetworkMonitor networkMonitor;
    /**
     * A single lambda instance is kept so that removeListener in doDownload removes exactly the
     * instance that addListener registered.
     */
    private final NetworkMonitor.NetworkChangeListener networkCallback =
            (previous, current) -> onNetworkChanged(previous, current);
    /**
     * Counted down once when run returns, whatever the outcome, so awaitTermination can block on
     * it.
     */
    private final CountDownLatch done = new CountDownLatch(1);

    /**
     * Set by runDownload for each attempt, cleared by closeAll, and read without locking by pause,
     * cancel and onNetworkChanged on other threads.
     */
    private volatile HttpURLConnection connection;
    /**
     * 响应流也可能阻塞在读取中，因此暂停、取消或切网时需要一并关闭它，
     * 仅 disconnect 外层连接不足以让阻塞读取立即返回。
     */
    private volatile InputStream stream;
    /** 当前连接所使用的网络。 */
    private volatile Network network;
    /**
     * Written by pause() and cancel() on any thread and polled by the task thread between steps
     * and between reads.
     */
    private volatile boolean paused = false;
    private volatile boolean cancelled = false;
    /** 当前连接是否因默认网络切换而被主动关闭。 */
    private volatile boolean networkChanged = false;
    /** 连续从零重置下载文件的次数，防止无限清零重试。 */
    private int retryCount = 0;

    public DirectDownloadTask(String url, String filePath, long expectedSize, String checksum,
                              DownloadTaskListener listener) {
        this.url = url;
        this.filePath = filePath;
        // A negative expected size becomes 0, so it is treated as unknown.
        this.expectedSize = Math.max(0L, expectedSize);
        this.checksum = checksum;
        this.listener = listener;
        this.networkMonitor = NetworkMonitor.getInstance();
    }

    @Override
    public void run() {
        try {
            doDownload();
        } finally {
            done.countDown();
        }
    }

    /**
     * 实际下载入口。任务在完成、暂停、取消、失败或等待网络恢复超时后结束。
     */
    private void doDownload() {
        File file = new File(filePath);
        // A task paused or cancelled before it starts records that state without opening any
        // connection.
        if (stopIfRequested(file)) {
            return;
        }
        // prepareFile returns false after a recorded failure or when a finished and verified file
        // is already present; in both cases it has already notified the listener.
        if (!prepareFile(file)) {
            return;
        }

        // The network callback is live only while the loop runs; the finally removes it and closes
        // any connection still left open.
        networkMonitor.addListener(networkCallback);
        try {
            downloadLoop(file);
        } finally {
            networkMonitor.removeListener(networkCallback);
            disconnectCurrent();
        }
    }

    /**
     * 可重试异常时等待网络恢复后续传；本次有新数据落盘时重置等待期限与退避次数。
     */
    private void downloadLoop(File file) {
        // 0 means no wait window has started yet. The first retryable failure sets it to now + 60
        // s. A later failure with no new bytes keeps that deadline, so waits without progress
        // share one 60 s budget, while a failure after new bytes starts a fresh window.
        long waitDeadline = 0L;
        for (int attempt = 0; !stopIfRequested(file); ) {
            // Progress is measured by file length on disk, so only bytes actually written count as
            // new data.
            long beforeAttempt = file.exists() ? file.length() : 0L;
            try {
                TaskResult transfer = runDownload(file);
                // A stop is recorded here; a COMPLETED result was already saved by complete, and
                // either way the loop ends.
                if (transfer == TaskResult.STOPPED) {
                    stopIfRequested(file);
                }
                return;
            } catch (RetryableException e) {
                // A connection closed by pause or cancel also surfaces as a retryable error, so
                // stop requests are handled before treating it as a network failure.
                if (stopIfRequested(file)) {
                    return;
                }
                long deadline = System.currentTimeMillis() + DEFAULT_NETWORK_WAIT_TIMEOUT_MS;
                long afterAttempt = file.exists() ? file.length() : 0L;
                if (waitDeadline == 0L || afterAttempt > beforeAttempt) {
                    waitDeadline = deadline;
                    // New bytes since the last attempt also restart backoff at exponent 0, so a
                    // flaky but progressing link does not build up long delays.
                    if (afterAttempt > beforeAttempt) {
                        attempt = 0;
                    }
                }

                String reason = messageOr(e, "网络连接中断");
                // Stores the bytes on disk with STATE_DOWNLOADING before waiting, so a crash
                // during the wait keeps the resume point.
                savePaused(file);
                // The exponent is the count before increment: waits use backoffMillis(0), then
                // backoffMillis(1), and so on, until progress resets the count.
                int exponent = attempt;
                attempt = attempt + 1;
                long sameWindowDelay = HttpRangeUtil.backoffMillis(exponent);
                Logger.warn(TAG, "下载连接中断，等待网络恢复后续传，url=" + url
                        + ", downloaded=" + afterAttempt
                        + ", retryDelayMs=" + sameWindowDelay
                        + ", reason=" + reason);
                // A READY result falls through to the next loop iteration, which starts a new
                // attempt from the current file length.
                WaitResult wait = waitForNetwork(file, waitDeadline, sameWindowDelay);
                if (wait == WaitResult.STOPPED) {
                    return;
                }
                if (wait == WaitResult.TIMEOUT) {
                    failTimeout(file, reason);
                    return;
                }
            } catch (FatalException e) {
                fail(file, messageOr(e, "下载失败"));
                return;
            } catch (Exception e) {
                fail(file, messageOr(e, "下载失败"));
                return;
            }
        }
    }

    /**
     * 执行一次网络请求及其文件写入；返回或抛出异常前都会关闭本次连接。
     */
    private TaskResult runDownload(File file) throws RetryableException, FatalException {
        // The record is read fresh for each attempt because restartFromZero and savePaused may
        // have rewritten it; the resume offset itself comes from the file length, not the record.
        DownloadDatabase.TaskRecord record = DownloadDatabase.getInstance().findByUrl(url);
        long downloaded = file.exists() ? file.length() : 0L;
        long totalFromRecord = resolveTotalLength(record);
        String previousEtag = record != null ? record.etag : null;
        URL endpoint;
        try {
            endpoint = new URL(url);
        } catch (MalformedURLException e) {
            throw new FatalException("下载地址不合法：" + e.getMessage(), e);
        }

        NetworkMonitor.NetworkConnection networkConnection;
        try {
            networkConnection = networkMonitor.openConnection(endpoint);
        } catch (Exception e) {
            throwWrapped(e, "建立下载连接失败");
            // throwWrapped always throws; this return only satisfies the compiler.
            return TaskResult.STOPPED;
        }
        HttpURLConnection connection = networkConnection.connection;
        // The switch flag is cleared before the new connection is published, so resolveMessage
        // reflects only a switch during this connection, and onNetworkChanged ignores events until
        // the field is set.
        this.networkChanged = false;
        this.connection = connection;
        this.network = networkConnection.network;
        InputStream input = null;
        RandomAccessFile output = null;
        try {
            // Connect and read stalls end after 15 s and 30 s with an exception that throwWrapped
            // classifies.
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            try {
                connection.setRequestMethod("GET");
            } catch (Exception e) {
                throwWrapped(e, "设置下载请求失败");
            }
            // Asking for an unencoded body keeps Content-Length, Range offsets and the bytes
            // written all counting the same raw file bytes.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (downloaded > 0) {
                // The range starts at the current file length. With a stored ETag, If-Range asks
                // the server to send the whole file with 200 if that entity has changed.
                connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
                if (previousEtag != null && !previousEtag.isEmpty()) {
                    connection.setRequestProperty("If-Range", previousEtag);
                }
            }

            long total = totalFromRecord;
            String etag = previousEtag;
            int code;
            try {
                code = connection.getResponseCode();
            } catch (Exception e) {
                throwWrapped(e, resolveMessage("获取下载响应失败"));
                return TaskResult.STOPPED;
            }
            String responseEtag = connection.getHeaderField("ETag");
            if (responseEtag != null && !responseEtag.isEmpty()) {
                // A non-empty response ETag replaces the stored one and is saved with the progress
                // and the final state.
                etag = responseEtag;
            }

            // 416 means the requested start is past the remote length. For example, with 1000
            // local bytes and a Content-Range total of 1000, a file that passes verification is
            // completed as is; anything else goes to restartFromZero, which always throws, so this
            // branch never reaches the status check below.
            if (code == 416) {
                long rejectedUnknownTotal = HttpRangeUtil.parseUnsatisfiedRange(
                        connection.getHeaderField("Content-Range"));
                long localLength = file.exists() ? file.length() : 0L;
                if (rejectedUnknownTotal > 0 && localLength == rejectedUnknownTotal
                        && DownloadFileValidator.verify(filePath, rejectedUnknownTotal, checksum)) {
                    complete(localLength, etag);
                    return TaskResult.COMPLETED;
                }

                restartFromZero(file, "本地断点超出远端文件范围，已从零重试");
            }
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                String message = "服务器返回 HTTP " + code;
                // HttpRangeUtil.isRetryableStatus decides whether the status leads to a network
                // wait or to a recorded failure.
                if (HttpRangeUtil.isRetryableStatus(code)) {
                    throw new RetryableException(message);
                }
                throw new FatalException(message);
            }

            long connectionLength = connection.getContentLengthLong();
            long offsetForWrite;
            if (code == HttpURLConnection.HTTP_OK) {
                // A 200 carries the whole body, either because no Range was sent or because
                // If-Range did not match, so writing restarts at offset 0 and the file is
                // truncated before the first write.
                offsetForWrite = 0L;
                downloaded = 0L;
                // Content-Length is -1 when unknown, so total may be negative; percent and the
                // later size checks treat a value of 0 or less as unknown.
                total = expectedSize > 0 ? expectedSize : connectionLength;
                retryCount = 0;
            } else {
                HttpRangeUtil.ContentRange contentRange = HttpRangeUtil.parseContentRange(
                        connection.getHeaderField("Content-Range"));
                // The partial body must start exactly at the local length. restartFromZero always
                // throws, so contentRange is non-null past this check.
                if (contentRange == null || contentRange.start != downloaded) {
                    restartFromZero(file, "服务器返回的 Content-Range 与本地断点不一致，已从零重试");
                }
                if (previousEtag != null && responseEtag != null
                        && !previousEtag.equals(responseEtag)) {
                    // 远端 ETag 与记录不一致时从零重下，避免两个版本的同名文件被拼接成损坏文件。
                    restartFromZero(file, "远端文件标识已变化，已从零重试");
                }
                offsetForWrite = downloaded;
                // Example with no expected size: Content-Range bytes 400-999/1000 gives a total of
                // 1000. If its total is not positive, a Content-Length of 600 plus the 400 bytes
                // on disk also gives 1000; otherwise the recorded total is used.
                total = expectedSize > 0
                        ? expectedSize
                        : (contentRange.total > 0
                            ? contentRange.total
                            : (connectionLength >= 0 ? connectionLength + downloaded : totalFromRecord));
            }

            // The state is recorded before the body is opened; pause or cancel is then checked
            // again because the response wait may have taken a long time.
            DownloadDatabase.getInstance().saveTask(
                    url, filePath, STATE_DOWNLOADING,
                    downloaded, total, etag, 0L);
            notifyListener(STATE_DOWNLOADING, percent(downloaded, total),
                    downloaded, total, filePath, null);
            if (paused || cancelled) {
                return TaskResult.STOPPED;
            }

            try {
                input = connection.getInputStream();
            } catch (Exception e) {
                throwWrapped(e, resolveMessage("读取下载响应失败"));
                return TaskResult.STOPPED;
            }
            // The stream is published so disconnectCurrent can close it from another thread and
            // unblock a read in progress.
            this.stream = input;
            try {
                output = new RandomAccessFile(file, "rw");
                if (code == HttpURLConnection.HTTP_OK) {
                    // Truncation drops stale bytes beyond the new body, since a 200 response
                    // rewrites the file from the start.
                    output.setLength(0L);
                }
                output.seek(offsetForWrite);
            } catch (IOException e) {
                throw new FatalException("打开下载文件失败：" + messageOr(e, "文件写入错误"), e);
            }

            byte[] buffer = new byte[BUFFER_SIZE];
            // Starting at 0 makes the first chunk always produce a progress update.
            long lastProgressUpdate = 0L;
            while (true) {
                if (paused || cancelled) {
                    return TaskResult.STOPPED;
                }
                int count;
                try {
                    count = input.read(buffer);
                } catch (Exception e) {
                    throwWrapped(e, resolveMessage("读取下载数据失败"));
                    return TaskResult.STOPPED;
                }
                if (count == -1) {
                    break;
                }
                try {
                    output.write(buffer, 0, count);
                } catch (IOException e) {
                    throw new FatalException("写入下载文件失败：" + messageOr(e, "文件写入错误"), e);
                }
                downloaded += count;
                // Any written data clears the restart counter, so a later protocol mismatch may
                // again reset the file once.
                retryCount = 0;

                long now = System.currentTimeMillis();
                // Database writes and notifications are throttled to one per 200 ms. Once
                // downloaded reaches total, the in-progress notification is skipped, so 100% is
                // reported only through complete.
                if (now - lastProgressUpdate > PROGRESS_UPDATE_INTERVAL_MS) {
                    DownloadDatabase.getInstance().updateProgress(url, downloaded, total);
                    if (total <= 0 || downloaded < total) {
                        notifyListener(STATE_DOWNLOADING, percent(downloaded, total),
                                downloaded, total, filePath, null);
                    }
                    lastProgressUpdate = now;
                }
            }

            // A read ended by pause or cancel closing the stream must not be taken as a complete
            // body.
            if (paused || cancelled) {
                return TaskResult.STOPPED;
            }
            // The output is closed before the file length is measured and verified, so all writes
            // are included.
            closeQuietly(output);
            output = null;
            closeQuietly(input);
            input = null;
            this.stream = null;

            // The final size comes from the file rather than the counter, so a resumed file is
            // measured as a whole.
            downloaded = file.exists() ? file.length() : downloaded;
            long expected = expectedSize > 0 ? expectedSize : Math.max(0L, total);
            // Example with 1000 bytes expected: 800 on disk is retryable and resumes later, while
            // 1200 is a fatal size mismatch.
            if (expected > 0 && downloaded < expected) {
                throw new RetryableException("连接提前结束，文件尚未下载完整");
            }
            if (expected > 0 && downloaded != expected) {
                throw new FatalException(
                        "下载文件大小不匹配，expected=" + expected + ", actual=" + downloaded);
            }
            // When no size is known, verification uses the actual length.
            long verifyBytes = expected > 0 ? expected : downloaded;
            if (!DownloadFileValidator.verify(filePath, verifyBytes, checksum)) {
                // The corrupt file is removed, or emptied, so a later attempt does not resume from
                // it.
                deleteCorrupt(file);
                throw new FatalException("下载文件完整性校验失败");
            }
            complete(downloaded, etag);
            return TaskResult.COMPLETED;
        } finally {
            // Runs on every exit, including thrown exceptions, so no connection or file handle is
            // left open.
            closeAll(connection, input, output);
        }
    }

    /** 处理取消或暂停请求并更新记录；已处理时返回 true。 */
    private boolean stopIfRequested(File file) {
        // Cancel wins over pause: it deletes the record and the partial file and reports 0
        // progress. Each call while paused saves and notifies again, and a true result makes every
        // caller stop.
        if (cancelled) {
            DownloadDatabase.getInstance().deleteTask(url);
            file.delete();
            notifyListener(STATE_CANCELLED, 0, 0L, 0L, null, "已取消");
            return true;
        }
        if (paused) {
            DownloadDatabase.TaskRecord current = DownloadDatabase.getInstance().findByUrl(url);
            long downloaded = file.exists() ? file.length() : 0L;
            long total = resolveTotalLength(current);
            String etag = current != null ? current.etag : null;
            DownloadDatabase.getInstance().saveTask(url, filePath,
                    STATE_PAUSED, downloaded, total, etag, 0L);
            notifyListener(STATE_PAUSED, percent(downloaded, total),
                    downloaded, total, filePath, "已暂停");
            return true;
        }
        return false;
    }

    private void disconnectCurrent() {
        // The volatile fields are copied to locals first because closeAll on the task thread may
        // clear them at the same time.
        HttpURLConnection connection = this.connection;
        if (connection != null) {
            connection.disconnect();
        }
        InputStream input = this.stream;
        if (input != null) {
            try {
                input.close();
            } catch (Exception ignored) {
                // 强制关闭阻塞中的流时可能再次抛出异常，此处忽略。
            }
        }
    }

    /**
     * Close failures are only logged so cleanup continues with the remaining resources.
     */
    private void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            Logger.warn(TAG, "关闭下载资源失败：" + e.getMessage());
        }
    }

    /**
     * 在期限内等待网络恢复。收到网络可用信号后先按退避时长等待，再确认网络仍然可用。
     */
    private WaitResult waitForNetwork(File file, long deadline, long sameWindowDelay) {
        // Polls in slices of up to 500 ms until the deadline. After a network signal it sleeps the
        // backoff delay, clamped to the deadline and rechecking stop requests, then confirms with
        // a zero-length wait. If the network is gone by then, it keeps waiting. An interrupt
        // restores the thread flag and ends as TIMEOUT.
        while (System.currentTimeMillis() < deadline) {
            if (stopIfRequested(file)) {
                return WaitResult.STOPPED;
            }
            long wait = Math.min(NETWORK_WAIT_SLICE_MS,
                    deadline - System.currentTimeMillis());
            boolean notified;
            try {
                notified = networkMonitor.awaitNetwork(wait);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                return WaitResult.TIMEOUT;
            }
            if (notified) {
                // Example: with a 2000 ms delay and 60 s left, it sleeps four 500 ms slices before
                // the confirming check; with only 700 ms left, it sleeps at most those 700 ms.
                long resumeWindow = Math.min(deadline,
                        System.currentTimeMillis() + sameWindowDelay);
                while (System.currentTimeMillis() < resumeWindow) {
                    if (stopIfRequested(file)) {
                        return WaitResult.STOPPED;
                    }
                    long sliceEnd = resumeWindow - System.currentTimeMillis();
                    try {
                        Thread.sleep(Math.min(NETWORK_WAIT_SLICE_MS, sliceEnd));
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        return WaitResult.TIMEOUT;
                    }
                }
                try {
                    if (networkMonitor.awaitNetwork(0L)) {
                        return WaitResult.READY;
                    }
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    return WaitResult.TIMEOUT;
                }
            }
        }
        return WaitResult.TIMEOUT;
    }

    /** 关闭当前连接并等待任务线程结束。 */
    public void awaitTermination() throws InterruptedException {
        // Only the connection is closed, and no flag is set; the call blocks until run() has
        // returned and released the latch.
        disconnectCurrent();
        done.await();
    }

    public void cancel() {
        // The flag is set before closing, so the task thread sees cancelled when its blocked read
        // fails.
        cancelled = true;
        disconnectCurrent();
    }

    public void pause() {
        paused = true;
        disconnectCurrent();
    }

    /**
     * Called by NetworkMonitor. It does nothing when no connection is active, and a null current
     * network counts as a change. networkChanged is set before closing so resolveMessage on the
     * task thread reports the switch.
     */
    private void onNetworkChanged(Network previous, Network current) {
        HttpURLConnection active = this.connection;
        if (active == null) {
            return;
        }
        Network oldNetwork = this.network;
        boolean unchanged = current != null && oldNetwork != null && oldNetwork.equals(current);
        if (!unchanged) {
            networkChanged = true;
            Logger.info(TAG, "默认网络发生变化，关闭旧连接等待续传，url=" + url
                    + ", previous=" + previous
                    + ", current=" + current);
            disconnectCurrent();
        }
    }

    private boolean prepareFile(File file) {
        DownloadDatabase.TaskRecord current = DownloadDatabase.getInstance().findByUrl(url);
        try {
            // A file left without a record is treated as stale and deleted; if delete fails but
            // the file is already gone, preparation continues.
            if (file.exists() && current == null && !file.delete() && file.exists()) {
                fail(file, "无法清理失去任务记录的旧文件");
                return false;
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                fail(file, "无法创建下载目录：" + parent.getAbsolutePath());
                return false;
            }
            // A record marked finished whose file still matches the size and checksum is reported
            // as done without downloading; an expected size of 0 or less skips only the size
            // comparison.
            if (current != null && current.status == STATE_FINISHED
                    && file.exists()) {
                long length = file.length();
                long expected = expectedSize > 0 ? expectedSize : current.total;
                if ((expected <= 0 || length == expected)
                        && DownloadFileValidator.verify(filePath, expected, checksum)) {
                    notifyListener(STATE_FINISHED, 100, length, length,
                            filePath, "文件已下载完成");
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            fail(file, messageOr(e, "准备下载文件失败"));
            return false;
        }
    }

    /**
     * Failures caused by a deliberate close after a network switch get a resume message instead of
     * the generic fallback.
     */
    private String resolveMessage(String fallback) {
        return networkChanged ? "默认网络已切换，准备断点续传" : fallback;
    }

    private void closeAll(HttpURLConnection connection, InputStream input,
                          RandomAccessFile output) {
        closeQuietly(input);
        closeQuietly(output);
        connection.disconnect();
        // Shared fields are cleared only if they still hold this connection, so a newer connection
        // published since then is not erased.
        if (this.connection == connection) {
            this.stream = null;
            this.connection = null;
            this.network = null;
        }
    }

    /** 断点续传协议异常时最多从零重建一次，连续异常则按失败处理。 */
    private void restartFromZero(File file, String reason)
            throws RetryableException, FatalException {
        if (retryCount >= MAX_SAME_OFFSET_RESTARTS) {
            throw new FatalException("断点续传协议连续异常：" + reason);
        }
        try (RandomAccessFile output = new RandomAccessFile(file, "rw")) {
            output.setLength(0L);
        } catch (IOException e) {
            throw new FatalException("重置下载文件失败：" + messageOr(e, "文件写入错误"), e);
        }
        retryCount++;
        DownloadDatabase.TaskRecord current = DownloadDatabase.getInstance().findByUrl(url);
        DownloadDatabase.getInstance().saveTask(url, filePath,
                STATE_DOWNLOADING, 0L, resolveTotalLength(current), null, 0L);
        throw new RetryableException(reason);
    }

    private long resolveTotalLength(DownloadDatabase.TaskRecord current) {
        // Prefers the expected size, then the recorded total clamped to at least 0, and otherwise
        // 0 for unknown.
        return expectedSize > 0 ? expectedSize : (current != null ? Math.max(0L, current.total) : 0L);
    }

    /** 进入等待前保存已落盘的字节数。 */
    private void savePaused(File file) {
        DownloadDatabase.TaskRecord current = DownloadDatabase.getInstance().findByUrl(url);
        long downloaded = file.exists() ? file.length() : 0L;
        long total = resolveTotalLength(current);
        String etag = current != null ? current.etag : null;
        DownloadDatabase.getInstance().saveTask(url, filePath,
                STATE_DOWNLOADING, downloaded, total, etag, 0L);
    }

    /**
     * The partial data and ETag are kept in the record, so a later run can resume from them.
     */
    private void fail(File file, String reason) {
        DownloadDatabase.TaskRecord current = DownloadDatabase.getInstance().findByUrl(url);
        long downloaded = file.exists() ? file.length() : 0L;
        long total = resolveTotalLength(current);
        String etag = current != null ? current.etag : null;
        DownloadDatabase.getInstance().saveTask(url, filePath,
                STATE_FAILED, downloaded, total, etag, 0L);
        Logger.error(TAG, "下载失败，url=" + url + ", reason=" + reason);
        notifyListener(STATE_FAILED, percent(downloaded, total),
                downloaded, total, filePath, reason);
    }

    private void failTimeout(File file, String reason) {
        DownloadDatabase.TaskRecord current = DownloadDatabase.getInstance().findByUrl(url);
        long downloaded = file.exists() ? file.length() : 0L;
        long total = resolveTotalLength(current);
        String etag = current != null ? current.etag : null;
        DownloadDatabase.getInstance().saveTask(url, filePath,
                STATE_NETWORK_TIMEOUT, downloaded, total, etag, 0L);
        Logger.error(TAG, "网络恢复超时，下载失败，url=" + url + ", reason=" + reason);
        notifyListener(STATE_NETWORK_TIMEOUT, percent(downloaded, total),
                downloaded, total, filePath, "网络恢复超时：" + reason);
    }

    private void complete(long downloadedBytes, String etag) {
        // Both downloaded and total are stored as the final byte count, so the record reads as
        // 100%.
        long complete = Math.max(0L, downloadedBytes);
        DownloadDatabase.getInstance().saveTask(url, filePath,
                STATE_FINISHED, complete, complete, etag, 0L);
        notifyListener(STATE_FINISHED, 100, complete, complete,
                filePath, "下载完成");
    }

    private void deleteCorrupt(File file) {
        // If delete fails, the file is emptied instead, so resumption starts from zero bytes.
        if (!file.delete() && file.exists()) {
            try (RandomAccessFile output = new RandomAccessFile(file, "rw")) {
                output.setLength(0L);
            } catch (IOException e) {
                Logger.error(TAG, "清理校验失败文件失败：" + e.getMessage());
            }
        }
    }

    private void notifyListener(int status, int progress, long downloaded, long total,
                                String filePath, String message) {
        if (listener != null) {
            listener.onTaskChanged(url, status, progress, downloaded, total, filePath, message);
        }
    }

    /**
     * An unknown total gives 0, and the result is clamped to 0..100; for example, 512 of 2048
     * bytes gives 25.
     */
    private int percent(long downloaded, long total) {
        if (total <= 0) {
            return 0;
        }
        return (int) Math.max(0, Math.min(100, downloaded * 100 / total));
    }

    private enum TaskResult {
        COMPLETED, STOPPED
    }

    private enum WaitResult {
        READY, STOPPED, TIMEOUT
    }

    private String messageOr(Throwable throwable, String fallback) {
        String message = throwable != null ? throwable.getMessage() : null;
        // A null or blank message falls back to the supplied text.
        return message == null || message.trim().isEmpty() ? fallback : message;
    }

    /** 按异常类型包装为可重试或不可重试的异常并抛出。 */
    private void throwWrapped(Exception e, String fallback)
            throws RetryableException, FatalException {
        // Always throws: HttpRangeUtil.isRetryable picks a network wait, and anything else becomes
        // a recorded failure.
        if (HttpRangeUtil.isRetryable(e)) {
            throw new RetryableException(messageOr(e, fallback), e);
        }
        throw new FatalException(messageOr(e, fallback), e);
    }

    /** 可在网络恢复后从原断点续传的传输失败。 */
    private static class RetryableException extends Exception {
        RetryableException(String message) {
            super(message);
        }

        RetryableException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** 不可自动重试的失败，例如文件系统错误或校验失败。 */
    private static class FatalException extends Exception {
        FatalException(String message) {
            super(message);
        }

        FatalException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
