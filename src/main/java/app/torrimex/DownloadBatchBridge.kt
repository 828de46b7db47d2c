/*
 * Groups a JSON array of download requests into one batch and runs it through DownloadDispatcher
 * with at most threadCount downloads at once. start parses the array, records each item's current
 * dispatcher state and queues the unfinished items by Index. dispatchNext then starts them, each
 * with its own listener. The listener writes progress back into the shared JSON items, frees a
 * slot and counts the item as done when it stops. It also fires one error on the first error-type
 * status, and the completion callback fires once the pending count reaches zero. The companion
 * object answers one-off status queries for an array without starting downloads.
 */
package app.torrimex

import app.download.DownloadDispatcher
import app.download.DownloadTaskListener
import log.Logger
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * DownloadBatchBridge —— "批量下载任务桥接器"
 *
 * 它不做下载本身（真正的下载由 [DownloadDispatcher] 负责），
 * 只做一层**批次**封装：
 *  1）接收以 JSON 数组传入的一批下载任务；
 *  2）按 `threadCount` 并发度通过 [DownloadDispatcher] 调度它们；
 *  3）把每个任务的进度汇总成以下 JSON 回调：
 *     - progress  : 单项进度 taskArray；
 *     - completed : 全部任务完成时的汇总回调；
 *     - error     : 任一任务出错时的错误通知。
 *
 * 设计要点：
 * -----------------------------------------------------------------------
 * 1) 并发度控制：[maxRunning] = threadCount（至少 1），同一时刻只有这么多任务在下载，
 *    其它任务留在 [queue] 里等待，任一任务结束后由 [onSlotFreed] 释放槽位并
 *    通过 [dispatchNext] 自动补位；
 * 2) 批次进度聚合：把所有任务的 downloaded / expected 汇总成一份 [BatchProgress]
 *    （仅在 reportAll 时）推给 [callback]；
 * 3) 上报节流：[emitProgress] 用 [lastSentTime] + [intervalMillis] 做时间节流，
 *    同时用 [lastSentJson] 做内容去重；
 * 4) 暂停：[paused] 是总开关；[pause] 先清空排队任务，再逐个暂停进行中的任务，
 *    用 [countdownThenRun] 计数归零后执行 onPaused；
 * 5) 收尾幂等：[finished] 保证完成事件只发一次；[cancelled] 保证 error 只发一次，
 *    且出错后结束的任务不再计入完成。
 * -----------------------------------------------------------------------
 */
class DownloadBatchBridge(
    private val callback: Callback,
    private val intervalMillis: Long,
    threadCount: Int,
    private val reportAll: Boolean
) {

    /**
     * onProgress, onCompleted and onError always fire; onProgressUpdated and
     * onCompletedWithProgress fire only when reportAll is true, right after their plain
     * counterparts and with the same JSON string.
     */
    interface Callback {
        fun onProgress(jsonResult: String)
        fun onCompleted(jsonResult: String)
        fun onError(jsonResult: String)
        fun onCompletedWithProgress(jsonResult: String, progress: BatchProgress)
        fun onProgressUpdated(jsonResult: String, progress: BatchProgress)
    }

    /**
     * Built by buildProgress from the shared item array; overallPercent is the floored ratio of
     * the summed bytes, or 0 when no item has a positive ExpectedSize.
     */
    data class BatchProgress(
        val totalDownloaded: Long,
        val totalExpected: Long,
        val overallPercent: Int,
        val items: List<ItemProgress>
    )

    /**
     * percent is downloaded * 100 / expected with integer division, or 0 when expected is not
     * positive.
     */
    data class ItemProgress(
        val index: Int,
        val url: String,
        val downloaded: Long,
        val expected: Long,
        val percent: Int
    )

    /**
     * Set by pause and cleared only by start; while set, dispatchNext starts nothing and every
     * listener drops every event.
     */
    private val paused = AtomicBoolean(false)
    /**
     * Flipped by emitError on the first error-type status; after that, running tasks are cancelled
     * on their next non-stop event and stopped tasks no longer count toward completion.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * Guards emitCompleted so the completion callbacks fire once per start call.
     */
    private val finished = AtomicBoolean(false)
    /**
     * Tasks waiting for a free slot, in Index order as queued by start.
     */
    private val queue = ConcurrentLinkedQueue<DownloadTaskInfo>()
    /**
     * Reserved in dispatchNext before a download starts and released in onSlotFreed when it stops.
     */
    private val runningCount = AtomicInteger(0)
    /**
     * A threadCount of 0 or below still allows one download, for example -3 becomes 1.
     */
    private val maxRunning = threadCount.coerceAtLeast(1)
    /**
     * 已交给 DownloadDispatcher 的 URL 集合（LinkedHashSet 保持插入顺序）。
     * pause() 取快照列表后再逐个调用 DownloadDispatcher.pauseAndRun()。
     */
    private val activeUrls = LinkedHashSet<String>()
    /**
     * Guards activeUrls, pendingCount and every read or write of the shared JSON items, which
     * listener threads touch concurrently.
     */
    private val lock = Any()

    /**
     * Items not yet counted as done; completion fires when onItemDone brings it to zero or below.
     */
    private var pendingCount = 0
    /**
     * Throttle and de-duplication state for emitProgress, read and written outside lock.
     */
    private var lastSentTime = 0L
    private var lastSentJson: String? = null

    /** 启动一批下载任务：解析 JSON 数组，已完成的直接计入完成，其余按 Index 排序后入队调度。 */
    fun start(jsonParams: String) {
        // 重置可重启状态：start() 是整个批次的入口，可被重复调用。
        finished.set(false)
        paused.set(false)
        cancelled.set(false)
        queue.clear()
        runningCount.set(0)
        lastSentTime = 0L
        lastSentJson = null
        // Written under lock because onItemDone reads it under lock from listener threads.
        synchronized(lock) {
            pendingCount = 0
        }

        // A blank or empty input reports a PARAM_ERROR and returns without any completion event.
        if (jsonParams.isBlank()) {
            callback.onError(errorJson("jsonParams 为空"))
            return
        }
        try {
            val jsonArray = JSONArray(jsonParams)
            if (jsonArray.length() == 0) {
                callback.onError(errorJson("jsonParams 为空数组"))
                return
            }
            Logger.info(
                "DownloadBatchBridge",
                "start called, ${describeArray(jsonArray)}"
            )
            synchronized(lock) {
                // Set to the full length before the loop, so skipped items (empty Url or already
                // finished) are counted down through onItemDone like downloaded ones. For example,
                // with 3 items and 1 already at status 4, the loop brings it to 2 and the
                // listeners bring it to 0.
                pendingCount = jsonArray.length()
            }

            val tasks = mutableListOf<DownloadTaskInfo>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                val url = obj.optString("Url")
                val index = obj.optInt("Index", -1)
                val filePath = obj.optString("FilePath")
                val expectedSize = obj.optLong("ExpectedSize", 0)
                val expectedHash = obj.optString("ExpectedHash")

                // An empty Url reports its own PARAM_ERROR but only counts the item as done;
                // cancelled is not set, so the other items still run.
                if (url.isEmpty()) {
                    callback.onError(errorJson("Url 为空，index=$index"))
                    onItemDone(jsonArray)
                    continue
                }

                val path = if (filePath.isNotEmpty()) filePath else null
                // fillTaskFields writes the snapshot into obj, which is the same object held by
                // jsonArray, so the first progress report already reflects what the dispatcher
                // knows.
                val snapshot = DownloadDispatcher.getInstance().prepareTask(
                    url, path, expectedSize, expectedHash
                )
                fillTaskFields(obj, snapshot)

                // 状态 4：已完成，无需再调度
                if (snapshot.status == 4) {
                    // If every item is already finished, this call reaches zero inside the loop
                    // and fires completion, and the finished check below then skips the initial
                    // progress report.
                    onItemDone(jsonArray)
                    continue
                }

                // item and progressArray are references into jsonArray, so listener updates to
                // item show up in every report built from the array.
                tasks.add(
                    DownloadTaskInfo(
                        url = url,
                        targetPath = path,
                        expectedSize = expectedSize,
                        expectedHash = expectedHash,
                        item = obj,
                        progressArray = jsonArray,
                        index = index
                    )
                )
            }

            // Sets dispatch order; items without an Index carry -1 and therefore go first.
            tasks.sortWith(IndexComparator())
            for (task in tasks) {
                queue.offer(task)
            }

            // Starts up to maxRunning tasks now; the rest start as slots are freed.
            dispatchNext()
            if (!finished.get()) {
                emitProgress(jsonArray)
            }
        } catch (e: Exception) {
            callback.onError(errorJson("json 解析失败：${e.message ?: ""}"))
        }
    }

    /** 暂停整批下载：清空等待队列并暂停所有进行中的任务，全部暂停后执行 [onPaused]。 */
    fun pause(onPaused: Runnable) {
        // paused is set before the queue is cleared, so a slot freed concurrently cannot start a
        // queued task through dispatchNext.
        paused.set(true)
        queue.clear()

        // Copied under lock so the loop is not affected by listeners removing URLs while it runs.
        val allActive: List<String> = synchronized(lock) { activeUrls.toList() }

        // With nothing running, onPaused runs at once on the caller's thread.
        if (allActive.isEmpty()) {
            onPaused.run()
            return
        }

        // Counts down once per pauseAndRun callback; with 3 active URLs, onPaused runs after the
        // third callback only.
        val remaining = AtomicInteger(allActive.size)
        for (url in allActive) {
            DownloadDispatcher.getInstance().pauseAndRun(url) {
                countdownThenRun(remaining, onPaused)
            }
        }
    }

    /**
     * 单个任务的回调处理：
     * ─────────────────────────────────────────────
     * 1. url == null 或已暂停 → 忽略该条回调
     * 2. 结束状态 → 从 activeUrls 移除
     * 3. 批次已出错且该任务未结束 → 取消该下载并返回
     * 4. 更新进度项；出错类状态发 error；结束状态释放槽位并计入完成
     * 5. 推送进度 → emitProgress
     */
    private fun createListener(task: DownloadTaskInfo): DownloadTaskListener {
        return object : DownloadTaskListener {

            /**
             * Per-listener flag, so a task frees one slot and counts once even if several stop
             * statuses arrive.
             */
            private val done = AtomicBoolean(false)

            /**
             * Frees the slot first, which may start the next queued task, then counts the item
             * unless the batch has already errored.
             */
            private fun finishOnce(taskInfo: DownloadTaskInfo) {
                if (done.compareAndSet(false, true)) {
                    onSlotFreed()
                    if (!cancelled.get()) {
                        onItemDone(taskInfo.progressArray)
                    }
                }
            }

            override fun onTaskChanged(
                url: String?,
                status: Int,
                progress: Int,
                downloadedBytes: Long,
                totalBytes: Long,
                path: String?,
                errorMessage: String?
            ) {
                if (url == null) return

                // Every event is dropped while paused, including stop statuses, so activeUrls,
                // runningCount and pendingCount keep their values.
                if (paused.get()) return

                // 结束状态：从进行中集合移除
                if (isStopStatus(status)) {
                    // Removed before the cancel check, so a stopped task never appears in a later
                    // pause snapshot.
                    synchronized(lock) { activeUrls.remove(url) }
                }

                // After a batch error, a still-running task is cancelled on its next non-stop
                // event and its progress is not recorded; stop events go on to release the slot.
                if (cancelled.get() && !isStopStatus(status)) {
                    DownloadDispatcher.getInstance().cancel(url)
                    return
                }

                val eventCode = status
                val isTerminal = isTerminalStatus(eventCode)
                val isStop = isStopStatus(eventCode)

                try {
                    // Failures are only logged so that the error, slot release and progress steps
                    // below still run.
                    applyProgressFields(task.item, eventCode, downloadedBytes, totalBytes)
                } catch (e: Exception) {
                    Logger.warn("DownloadBatchBridge", "update progress item failed: ${e.message ?: ""}")
                }

                if (isTerminal) {
                    // Every error-type status calls emitError, but only the first in the batch
                    // produces a callback.
                    emitError(task, eventCode, errorMessage)
                }

                // 结束状态才释放并发槽位（每个任务只释放一次）
                if (isStop) {
                    finishOnce(task)
                }

                try {
                    // Subject to the throttle and de-duplication in emitProgress, so most events
                    // send nothing.
                    emitProgress(task.progressArray)
                } catch (e: Exception) {
                    Logger.warn("DownloadBatchBridge", "emit progress failed: ${e.message ?: ""}")
                }
            }
        }
    }

    // 任务已结束的状态：完成(4)、触发 error 回调的状态以及 6
    private fun isStopStatus(s: Int): Boolean =
        s == 4 ||
                isTerminalStatus(s) ||
                s == 6

    // 触发 error 回调的状态
    private fun isTerminalStatus(s: Int): Boolean =
        s == 5 ||
        s == 7 ||
        s == 8 ||
        s == 9

    private fun emitError(task: DownloadTaskInfo, status: Int, message: String?) {
        // compareAndSet lets only the first error through; clearing the queue means no further
        // task is dispatched, while running ones are cancelled by their listeners.
        if (cancelled.compareAndSet(false, true)) {
            clearQueue()
            val json = JSONObject()
            json.put("status", 2)
            json.put("Index", task.index)
            json.put("ErrorCode", mapErrorCode(status, message))
            json.put("Message", message ?: "")
            callback.onError(json.toString())
        }
    }

    /** 任一项完成后计数：若全部任务都已完成则发完成/汇总回调。*/
    private fun onItemDone(progressArray: JSONArray) {
        // Decrement and test share the lock, and emitCompleted is also guarded by finished, so
        // concurrent finishes produce one completion.
        synchronized(lock) {
            pendingCount--
            if (pendingCount <= 0) {
                emitCompleted(progressArray)
            }
        }
    }

    /** 全部任务完成时，只发一次完成/汇总回调。 */
    private fun emitCompleted(progressArray: JSONArray) {
        // The completion JSON carries only status 1; the per-item summary goes out only through
        // onCompletedWithProgress.
        if (finished.compareAndSet(false, true)) {
            val json = JSONObject()
            json.put("status", 1)
            val result = json.toString()
            callback.onCompleted(result)
            if (reportAll) {
                callback.onCompletedWithProgress(result, buildProgress(progressArray))
            }
        }
    }

    /**
     * 上报当前批次进度。
     * 距离上次上报未超过 [intervalMillis] 毫秒时跳过（时间节流），
     * 并通过 [lastSentJson] 缓存做内容去重：进度 JSON 未变化时跳过，避免重复回调。
     */
    private fun emitProgress(progressArray: JSONArray) {
        val now = System.currentTimeMillis()
        // With intervalMillis 500 and the last send at 1000, a call at 1300 returns here and one
        // at 1500 continues; an interval of 0 or less never skips, and the first call after start
        // passes because lastSentTime is 0.
        if (now - lastSentTime < intervalMillis) return

        val currentJson: String
        // Built under lock because applyProgressFields mutates the same items from listener
        // threads.
        synchronized(lock) {
            val items = JSONArray()
            for (i in 0 until progressArray.length()) {
                val item = progressArray.getJSONObject(i)
                val entry = JSONObject()
                entry.put("Index", item.optInt("Index", -1))
                entry.put("DownloadedBytes", item.optLong("DownloadedBytes", 0))
                items.put(entry)
            }
            val json = JSONObject()
            json.put("status", 0)
            json.put("taskArray", items)
            currentJson = json.toString()
        }

        // ← 如果和上次完全一样，不要再发
        if (lastSentJson == currentJson) return

        // The timer advances only when something is actually sent, so an unchanged snapshot does
        // not delay the next real change.
        lastSentJson = currentJson
        lastSentTime = now
        callback.onProgress(currentJson)
        if (reportAll) callback.onProgressUpdated(currentJson, buildProgress(progressArray))
    }

    /**
     * Sums every item's DownloadedBytes but only positive ExpectedSize values. With items (50 of
     * 200) and (30 of 0), the totals are 80 and 200, overall is 40, and the item percents are 25
     * and 0.
     */
    private fun buildProgress(progressArray: JSONArray): BatchProgress {
        val items = mutableListOf<ItemProgress>()
        var totalDownloaded = 0L
        var totalExpected = 0L
        for (i in 0 until progressArray.length()) {
            val item = progressArray.getJSONObject(i)
            val index = item.optInt("Index", -1)
            val url = item.optString("Url")
            val exp = item.optLong("ExpectedSize", 0)
            val dl = item.optLong("DownloadedBytes", 0)
            if (exp > 0) totalExpected += exp
            totalDownloaded += dl
            val percent = if (exp > 0) (dl * 100 / exp).toInt() else 0
            items.add(ItemProgress(index, url, dl, exp, percent))
        }
        val overallPercent =
            if (totalExpected > 0) (totalDownloaded * 100 / totalExpected).toInt() else 0
        return BatchProgress(totalDownloaded, totalExpected, overallPercent, items)
    }

    /**
     * Fills free slots from the queue until either runs out; it is called from start and from
     * every freed slot.
     */
    private fun dispatchNext() {
        if (paused.get()) return
        if (cancelled.get()) return

        while (runningCount.get() < maxRunning) {
            val task = queue.poll() ?: return
            // Increment-then-check reserves a slot atomically. If maxRunning is 2 and two threads
            // both saw 1, they get 2 and 3, and the one at 3 rolls back and puts its task back at
            // the tail of the queue.
            val running = runningCount.incrementAndGet()
            if (running > maxRunning) {
                runningCount.decrementAndGet()
                queue.offer(task)
                return
            }
            val taskUrl = task.url
            // A batch error between poll and start drops the task and releases its reservation
            // without re-queuing it.
            if (cancelled.get()) {
                runningCount.decrementAndGet()
                return
            }
            // Recorded before start so pause can reach the download even if no event has arrived
            // yet.
            synchronized(lock) { activeUrls.add(taskUrl) }
            DownloadDispatcher.getInstance().start(
                taskUrl,
                task.targetPath,
                task.expectedSize,
                task.expectedHash,
                true,
                createListener(task)
            )
        }
    }

    /**
     * 把进度事件写回对应的进度项：
     *  - 完成(4)时把已下载字节补齐到事件里的总大小，其次是进度项的预期大小；
     *  - 事件带有总大小时更新 ExpectedSize。
     */
    private fun applyProgressFields(
        item: JSONObject,
        eventCode: Int,
        downloadedBytes: Long,
        totalBytes: Long
    ) {
        // On completion, DownloadedBytes is raised to the event total, or else to the stored
        // ExpectedSize. For example, 900 with total 1000 becomes 1000, and 700 with total 0 and
        // expected 800 becomes 800.
        synchronized(lock) {
            val expected = item.optLong("ExpectedSize", 0)
            var current = downloadedBytes
        if (eventCode == 4) {
            if (totalBytes > 0 && current < totalBytes) current = totalBytes
            else if (expected > 0 && current < expected) current = expected
        }
            item.put("DownloadedBytes", current)
            // A positive event total replaces ExpectedSize, so later summaries use the
            // dispatcher's figure.
            if (totalBytes > 0) {
                item.put("ExpectedSize", totalBytes)
            }
        }
    }

    /**
     * Writes the dispatcher snapshot into the request item so it holds status, progress and bytes
     * before scheduling.
     */
    private fun fillTaskFields(item: JSONObject, snapshot: DownloadDispatcher.TaskSnapshot) {
        synchronized(lock) {
                val code = snapshot.status
                // 状态码 0 按 1 上报
                item.put("TaskStatus", if (code == 0) 1 else code)
                item.put("Progress", snapshot.progress)
                item.put("DownloadedBytes", snapshot.downloadedBytes)
                val snapPath = snapshot.path
                if (!snapPath.isNullOrEmpty()) {
                    item.put("FilePath", snapPath)
                }
                 // ExpectedSize and FilePath are overwritten only when the snapshot has a positive
                 // total or a non-empty path.
                 val total = snapshot.totalBytes
                 if (total > 0) {
                     item.put("ExpectedSize", total)
                 }
        }
    }

    /**
     * Builds a log line from the array length and the first item's Index, Url, FilePath and key
     * names.
     */
    private fun describeArray(array: JSONArray): String {
        val first = array.optJSONObject(0)
        return if (first == null) {
            "len=${array.length()}, first=null"
        } else {
            val keys = first.names()
            "len=${array.length()}, first.Index=${first.optInt("Index", -1)}, first.Url=${first.optString("Url")}, " +
                "first.FilePath=${first.optString("FilePath")}, first.keys=$keys"
        }
    }

    private fun clearQueue() {
        queue.clear()
    }

    /**
     * Releases the slot before refilling, so dispatchNext sees the freed capacity.
     */
    private fun onSlotFreed() {
        runningCount.decrementAndGet()
        dispatchNext()
    }

    /**
     * Runs action only on the call that brings counter exactly to zero.
     */
    private fun countdownThenRun(counter: AtomicInteger, action: Runnable) {
        if (counter.decrementAndGet() == 0) {
            action.run()
        }
    }

    /**
     * Batch-level parameter errors carry Index -1 and the PARAM_ERROR code.
     */
    private fun errorJson(message: String): String {
        val json = JSONObject()
        json.put("status", 2)
        json.put("Index", -1)
        json.put("ErrorCode", "PARAM_ERROR")
        json.put("Message", message)
        return json.toString()
    }

    /**
     * Status 9 and any other status fall through to UNKNOWN_ERROR.
     */
    private fun mapErrorCode(status: Int, message: String?): String {
        return when (status) {
            5 -> classifyError(message)
            7 -> "FILE_WRITE_ERROR"
            8 -> "NETWORK_ERROR"
            else -> "UNKNOWN_ERROR"
        }
    }

    /**
     * "HTTP 404" and "code 503 returned" both give HTTP_ERROR, the second through the regex. Any
     * run such as 400 inside a longer number also matches, and "file path missing" gives
     * FILE_PATH_NOT_EXIST.
     */
    private fun classifyError(message: String?): String {
        if (message == null) return "UNKNOWN_ERROR"
        return if (message.contains("HTTP", true) || Regex(".*[45]\\d{2}.*").matches(message)) {
            "HTTP_ERROR"
        } else if (message.contains("path", true) || message.contains("exist", true)) {
            "FILE_PATH_NOT_EXIST"
        } else {
            "UNKNOWN_ERROR"
        }
    }

    /**
     * item and progressArray are shared with the start input array rather than copied.
     */
    private data class DownloadTaskInfo(
        val url: String,
        val targetPath: String?,
        val expectedSize: Long,
        val expectedHash: String?,
        val item: JSONObject,
        val progressArray: JSONArray,
        val index: Int
    )

    /**
     * Orders tasks by Index ascending.
     */
    private class IndexComparator : Comparator<DownloadTaskInfo> {
        override fun compare(a: DownloadTaskInfo, b: DownloadTaskInfo): Int =
            Integer.compare(a.index, b.index)
    }

    /**
     * ResponseFormatter —— 查询类 JSON 组装
     */
    companion object ResponseFormatter {

        /**
         * Full item details; status is 1 when every item reports 4, otherwise 0, and taskArray is
         * always included.
         */
        fun formatQuery(jsonParams: String): String =
            buildResponse(jsonParams, true, false, false)

        /**
         * Like formatQuery, except that an all-finished array collapses to just status 1 with no
         * taskArray.
         */
        fun formatFull(jsonParams: String): String =
            buildResponse(jsonParams, true, true, false)

        /**
         * Full details with status always 0, even when every item is finished.
         */
        fun formatCompact(jsonParams: String): String =
            buildResponse(jsonParams, true, false, false, true)

        /**
         * Same PARAM_ERROR shape as the instance errorJson.
         */
        private fun errorJson(message: String): String {
            val json = JSONObject()
            json.put("status", 2)
            json.put("Index", -1)
            json.put("ErrorCode", "PARAM_ERROR")
            json.put("Message", message)
            return json.toString()
        }

        private fun buildResponse(
            jsonParams: String,
            withDetails: Boolean,
            allDoneShort: Boolean,
            resume: Boolean = false,
            doneAsZero: Boolean = false
        ): String {
            if (jsonParams.isBlank()) {
                return errorJson("jsonParams 为空")
            }
            return try {
                val array = JSONArray(jsonParams)
                if (array.length() == 0) {
                    return errorJson("jsonParams 为空数组")
                }
                val result = JSONArray()
                // Any item whose status is not 4 clears this; an empty-Url item counts as status
                // 0.
                var allDone = true
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    val itemResult = buildItemResult(item, withDetails, resume)
                    if (itemResult.taskStatus != 4) {
                        allDone = false
                    }
                    result.put(itemResult.json)
                }
                if (allDone && allDoneShort) {
                    val response = JSONObject()
                    response.put("status", 1)
                    response.toString()
                } else {
                    val response = JSONObject()
                    response.put("status", if (allDone && !doneAsZero) 1 else 0)
                    response.put("taskArray", result)
                    response.toString()
                }
            } catch (e: Exception) {
                errorJson("json 解析失败：${e.message ?: ""}")
            }
        }

        /**
         * Asks the dispatcher for one item's state and returns its JSON together with the raw
         * status used for the all-done check.
         */
        private fun buildItemResult(item: JSONObject, withDetails: Boolean, resume: Boolean): QueryItemResult {
            val index = item.optInt("Index", -1)
            val url = item.optString("Url")
            val filePath = item.optString("FilePath")
            val expectedSize = item.optLong("ExpectedSize", 0)
            val expectedHash = item.optString("ExpectedHash")

            // Without a Url, the dispatcher is not consulted; the item reports zero progress, and
            // detailed output adds a message.
            if (url.isEmpty()) {
                if (!withDetails) {
                    val detail = JSONObject()
                    detail.put("Index", index)
                    detail.put("DownloadedBytes", 0L)
                    return QueryItemResult(detail, 0)
                }
                val detail = JSONObject()
                detail.put("Index", index)
                detail.put("Url", url)
                detail.put("FilePath", filePath)
                detail.put("TaskStatus", 0)
                detail.put("Progress", 0)
                detail.put("DownloadedBytes", 0L)
                detail.put("ExpectedSize", expectedSize)
                detail.put("Message", "Url 为空")
                return QueryItemResult(detail, 0)
            }

            val targetPath = if (filePath.isNotEmpty()) filePath else null
            // resume selects resumeTask instead of prepareTask; the public formatters here all
            // pass false.
            val snapshot = if (resume) {
                DownloadDispatcher.getInstance().resumeTask(url, targetPath, expectedSize, expectedHash)
            } else {
                DownloadDispatcher.getInstance().prepareTask(url, targetPath, expectedSize, expectedHash)
            }

            // Compact form carries only Index and DownloadedBytes.
            if (!withDetails) {
                val detail = JSONObject()
                detail.put("Index", index)
                detail.put("DownloadedBytes", snapshot.downloadedBytes)
                return QueryItemResult(detail, snapshot.status)
            }

            // The dispatcher's size and path win when known, otherwise the request values are
            // echoed back.
            val finalExpectedSize = if (snapshot.totalBytes <= 0) expectedSize else snapshot.totalBytes
            val finalFilePath = if (snapshot.path.isNullOrEmpty()) filePath else snapshot.path
            val detail = JSONObject()
            detail.put("Index", index)
            detail.put("Url", url)
            detail.put("FilePath", finalFilePath)
            detail.put("TaskStatus", snapshot.status)
            detail.put("Progress", snapshot.progress)
            detail.put("DownloadedBytes", snapshot.downloadedBytes)
            detail.put("ExpectedSize", finalExpectedSize)
            if (expectedHash.isNotEmpty()) {
                detail.put("ExpectedHash", expectedHash)
            }
            if (!snapshot.errorMessage.isNullOrEmpty()) {
                detail.put("Message", snapshot.errorMessage)
            }
            return QueryItemResult(detail, snapshot.status)
        }

        private data class QueryItemResult(val json: JSONObject, val taskStatus: Int)
    }

}
