/*
 * Moves queued events from SQLite to the upload endpoint in two stages inside one synchronized
 * pass. First it snapshots the highest _id of each priority table, then repeatedly reads up to
 * eventsPerPack rows, stores common_event rows as one open_pack_event row and deletes them in the
 * same transaction. Then, if the network is up, it reads up to packsPerSend stored packs and runs
 * a PackSendTask for each one not already in flight. Each task posts the pack and reports through
 * SendCallback, which clears pendingIds and passes the outcome to handlePackEvent.
 */
package app.eventstore

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.Build
import app.cps.NetworkMonitor
import com.bytedance.sdk.open.aweme.core.net.JsonRequestBody
import com.bytedance.sdk.open.aweme.core.net.OpenHostRequest
import com.bytedance.sdk.open.aweme.core.net.OpenHostResponse
import com.bytedance.sdk.open.aweme.core.net.OpenNetClient
import executor.TaskExecutor
import java.util.concurrent.ConcurrentHashMap
import log.Logger
import org.json.JSONArray
import org.json.JSONObject

class SendWorker(
    val engine: app.eventstore.EventEngine,
    val workerName: String
) :
    app.eventstore.BackoffPolicy() {
    /**
     * Read once at construction; getBaseInterval compares it against the configured bounds.
     */
    var lastSeenTime = engine.getSettings().getLastSeenTime()

    /**
     * Row ids of packs whose send task has been started and has not yet reported back; the map is
     * concurrent because the callbacks run on executor threads.
     */
    val pendingIds = ConcurrentHashMap<Long, Int>()
    /**
     * Row ids of packs whose send reported success.
     */
    val sentIds = ConcurrentHashMap<Long, Int>()

    /**
     * Returns false when the network is unavailable or there are no stored packs, and true once
     * the send tasks have been scheduled. Packing happens before the network check, so events are
     * packed even while offline.
     */
    override fun isAcceptable(from: String): Boolean {
        synchronized(this) {
            Logger.info("SendWorker", "run from $from")
            val database: app.eventstore.OpenEventDatabase =
                engine.eventDatabase.value as app.eventstore.OpenEventDatabase
            val i: Int = engine.getConfig().eventsPerPack
            val commonEventIdMap: HashMap<String, Long> = HashMap()
            var db: SQLiteDatabase? = null
            try {
                db = database.dbHelper.readableDatabase
                // Snapshots MAX(_id) per table before packing, so each pass below hands
                // queryEvents the same bound for that table.
                for (priorityEvent: app.eventstore.BaseEvent in database.priorityEvents) {
                    var cursor2: Cursor? = null
                    try {
                        cursor2 = db?.rawQuery(
                            "SELECT  MAX(_id) FROM " + priorityEvent.getTableName(), null
                        )
                        if (cursor2 != null && cursor2.moveToNext()) {
                            commonEventIdMap[priorityEvent.getTableName()] = cursor2.getLong(0)
                        }
                    } catch (th2: Throwable) {
                        Logger.errorWithThrowable("OpenEventDBStore", "queryEventByPriority failed", th2)
                    } finally {
                        if (cursor2 != null) {
                            cursor2.close()
                        }
                    }
                }
            } catch (th3: Throwable) {
                Logger.errorWithThrowable("OpenEventDBStore", "packData failed", th3)
            }
            database.endTransaction(db)

            // Repeats until a pass finds no events at all or no common_event rows, packing one
            // batch per pass.
            while (true) {
                val mQueryEvents: HashMap<String, app.eventstore.OpenEventDatabase.QueryEventResult> = HashMap(database.priorityEvents.size)
                var db: SQLiteDatabase? = null
                try {
                    db = database.dbHelper.readableDatabase
                    var eventCount: Int = i
                    var index: Int = 0
                    // Shares the eventsPerPack budget across tables in priority order. Example:
                    // with a budget of 100, if the first table returns 60 rows, 40 remain and the
                    // next table is queried with 40; once the budget hits 0 the index stops
                    // advancing and the loop ends.
                    while (eventCount > 0 && index < database.priorityEvents.size) {
                        val queryEventResult = database.priorityEvents[index]
                        val maxId: Long? = commonEventIdMap[queryEventResult.getTableName()]
                        val queryEvents: app.eventstore.OpenEventDatabase.QueryEventResult =
                            if (maxId == null || maxId < 0) {
                                database.queryEvents(db, queryEventResult, i, eventCount, null)
                            } else {
                                database.queryEvents(
                                    db, queryEventResult, i, eventCount, maxId
                                )
                            }
                        mQueryEvents[queryEventResult.getTableName()] = queryEvents
                        eventCount -= queryEvents.eventList.size
                        if (eventCount > 0) {
                            index++
                        }
                    }
                } catch (th4: Throwable) {
                    Logger.errorWithThrowable("OpenEventDBStore", "packData failed", th4)
                }
                var hasEvent = false
                for (queryEventResult in mQueryEvents.values) {
                    if (queryEventResult.eventList.size > 0) {
                        hasEvent = true
                        break
                    }
                }
                database.endTransaction(db)
                if (!hasEvent) {
                    break
                }
                // Only common_event rows are packed; if that table produced no result or no rows,
                // packing stops.
                val queryEventResult = mQueryEvents.get("common_event") ?: break
                if (queryEventResult.eventList.isEmpty()) break

                val packEvent = app.eventstore.PackEvent()
                packEvent.localTimeMs = System.currentTimeMillis()
                packEvent.appId = database.appId
                packEvent.eventCount = queryEventResult.eventList.size
                // lastSentTime carries the result's maxId, which the delete below uses as its
                // inclusive _id limit.
                packEvent.lastSentTime = queryEventResult.maxId
                packEvent.dataJson = JSONArray()
                packEvent.uploadData = JSONArray()

                for (baseEvent in queryEventResult.eventList) {
                    packEvent.dataJson?.put(baseEvent.originJson)
                    packEvent.uploadData?.put(baseEvent.uploadJson)
                }
                var packDb: SQLiteDatabase? = null
                try {
                    packDb = database.dbHelper.writableDatabase
                    packDb.beginTransaction()
                    val contentValues = ContentValues()
                    packEvent.fillContentValues(contentValues)
                    packEvent.rowId = (packDb.insert("open_pack_event", null, contentValues))
                    if (packEvent.rowId >= 0) {
                        // Runs in the same transaction as the insert, so the pack row and removal
                        // of its source rows commit together; this delete is also what lets the
                        // next pass read new rows and not the same ones again.
                        packDb.execSQL("DELETE FROM common_event WHERE _id<=" + packEvent.lastSentTime)
                        Logger.debugWithTag(
                            "OpenEventDBStore",
                            ("deleteEventSQL maxCommonEventId=" + packEvent.lastSentTime
                                    ) + " count=" + packEvent.eventCount
                        )
                        packDb.setTransactionSuccessful()
                        PackEventMonitor.instance.onEvent("to_pack", packEvent)
                    } else {
                        Logger.error("OpenEventDBStore", "insertPackEvent fail")
                        // Throwing skips setTransactionSuccessful, so neither the insert nor any
                        // delete is committed.
                        throw SQLiteException("insertPackEvent fail")
                    }
                } catch (th5: Throwable) {
                    Logger.errorWithThrowable("OpenEventDBStore", "savePackAndDeleteEvent failed", th5)
                    // The rows stay queued; packing them again now would fail the same way.
                    break
                } finally {
                    database.endTransaction(packDb)
                }
            }
            if (!NetworkMonitor.isNetworkAvailable()) {
                Logger.info("SendWorker", "sendPackEvent network not available")
                return false
            }
            // Caps how many stored pack rows are read and sent in one call.
            val queryEventCount: Int = engine.getConfig().packsPerSend
            val packEventList = ArrayList<app.eventstore.PackEvent>()
            var readDb: SQLiteDatabase? = null
            try {
                readDb = database.dbHelper.readableDatabase
                val cursor: Cursor? = readDb?.rawQuery(
                    database.buildSelectSql("open_pack_event", queryEventCount), null
                )
                while (cursor != null && cursor.moveToNext()) {
                    val packEvent2 = app.eventstore.PackEvent()
                    packEvent2.readFromCursor(cursor)
                    packEventList.add(packEvent2)
                }
                cursor?.close()
            } catch (th6: Throwable) {
                Logger.errorWithThrowable("OpenEventDBStore", "queryPackEventList failed", th6)
            }
            database.endTransaction(readDb)
            if (packEventList.isEmpty()) {
                return false
            }
            for (packEvent3 in packEventList) {
                // Skips packs that already have a task in flight, so a pack is not posted twice
                // while its earlier send is still running; the entry is removed in either
                // callback.
                if (!pendingIds.containsKey(packEvent3.rowId)) {
                    pendingIds.put(packEvent3.rowId, 0)
                    TaskExecutor.getInstance().execute(PackSendTask(packEvent3, from, database))
                }
            }
            return true
        }
    }

    override fun getName(): String {
        return workerName
    }

    override fun getIntervals(): LongArray {
        return longArrayOf(engine.getConfig().sendInterval)
    }

    /**
     * Uses lastSeenTime when it lies within minInterval and maxInterval inclusive, otherwise
     * defaultInterval. Example: bounds 60 and 3600 with lastSeenTime 30 gives defaultInterval.
     */
    override fun getBaseInterval(): Long {
        val lastSeen: Long = lastSeenTime
        val fromHour: Long = (engine.getConfig().minInterval)
        val toHour: Long = (engine.getConfig().maxInterval)
        if (fromHour > lastSeen || toHour < lastSeen) {
            return (engine.getConfig().defaultInterval)
        } else {
            return (lastSeen)
        }
    }

    /**
     * Returns false whenever uploading is disabled in the init config.
     */
    override fun supportsBatch(): Boolean {
        return !engine.initConfig.uploadDisabled
    }

    /**
     * Posts one pack's uploadData and maps the outcome to SendResultHandler; it runs on the task
     * executor, outside the synchronized block of isAcceptable.
     */
    inner class PackSendTask(
        val packEvent: app.eventstore.PackEvent,
        val from: String, val eventDatabase: app.eventstore.OpenEventDatabase
    ) :
        Runnable
    {

        inner class SendResultHandler : SendCallback {
            /**
             * Clears the in-flight mark before handing the pack to handlePackEvent, so a later
             * pass may pick the same row again only if it is still stored.
             */
            override fun onSuccess() {
                pendingIds.remove(packEvent.rowId)
                sentIds[packEvent.rowId] = 0
                Logger.info(
                    "SendWorker", ("sendPackEvent=" + packEvent.rowId) + "  success. packEvent=" + packEvent.toString()
                )

                eventDatabase.handlePackEvent(packEvent, true)
                PackEventMonitor.instance.onEvent("send_success", packEvent)
            }

            override fun onFailure(statusCode: Int, errMsg: String) {
                pendingIds.remove(packEvent.rowId)
                Logger.info(
                    "SendWorker", ("sendPackEvent=" + packEvent.rowId) + " fail. packEvent=" + packEvent.toString()
                )
                eventDatabase.handlePackEvent(packEvent, false)
                PackEventMonitor.instance.onEvent("send_fail", packEvent)
            }
        }

        override fun run() {
            val callback: SendCallback = SendResultHandler()
            val uploadEvents: JSONArray? = packEvent.uploadData
            var responseCode = -1
            var responseMsg: String? = ""
            // An empty or missing upload array is reported as a failure with code -1 without any
            // network call.
            if (uploadEvents == null || uploadEvents.length() == 0) {
                callback.onFailure(-1, "uploadEvents is empty")
                return
            }
            var result: OpenHostResponse? = null
            // Any exception here, including a failed cast of userUniqueId to String, is swallowed
            // and leaves result null, which the next check reports as a failure.
            try {
                val sendJson = JSONObject().apply {
                    put("user_unique_id", engine.initConfig.userUniqueId.value as String)
                    put("device_model", Build.MODEL)
                    put("os_version", Build.VERSION.RELEASE)
                    put("app_id", engine.initConfig.getAppId())
                    put("app_name", "")
                    put("events", packEvent.uploadData)
                }
                val openHostRequest = OpenHostRequest.Builder(
                    engine.initConfig.uploadUrl).post(JsonRequestBody(sendJson)).addHostCommonParams(true).build()
                result = OpenNetClient.getInstance(engine.context).execute(openHostRequest)
            } catch (ignored: Exception) {
            }
            if (result == null || !result.isSuccessful()) {
                Logger.errorWithThrowable("SendWorker", "sendPackEvent fail", result?.throwable)
                // Keeps -1 as the code when there is no response at all.
                responseCode = result?.code ?: responseCode
                responseMsg = result?.message ?: ""
                callback.onFailure(responseCode, responseMsg ?: "")
                return
            }
            val responseBody = result.body
            val jsonBody = responseBody?.jsonBody()
            // Success requires HTTP success and a status_code of exactly 0 in the body; a missing
            // body gives null and a missing field gives -1, both reported as failure.
            val statusCode = jsonBody?.optInt("status_code", -1)
            responseMsg = jsonBody?.optString("status_message")
            if (statusCode == 0) {
                callback.onSuccess()
                return
            } else {
                Logger.error("SendWorker", "sendPackEvent fail. statusCode=$statusCode statusMsg=$responseMsg")
                // Counted as a failed send, so the pack is retried and dropped after too many.
                callback.onFailure(statusCode ?: -1, responseMsg ?: "")
                return
            }
        }

    }

    /**
     * Exactly one of these methods is called for each run of PackSendTask.
     */
    interface SendCallback {
        fun onSuccess()
        fun onFailure(statusCode: Int, errMsg: String)
    }
}
