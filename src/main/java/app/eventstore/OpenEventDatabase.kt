/*
 * Stores tracking events in SQLite, one table per event type, and manages stored upload packs. The
 * table set comes from the events list built in init; the lazily opened helper creates those
 * tables and, on any version change, drops and recreates them. queryEvents reads rows in _id order
 * into one reused event object and turns each row into pack and upload JSON. insert writes an
 * event's ContentValues. handlePackEvent deletes a pack after a successful send, or counts
 * failures until the configured limit deletes it.
 */
package app.eventstore

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.content.ContentValues
import log.Logger
import org.json.JSONObject
import kotlin.math.max

class OpenEventDatabase(
    context: Context,
    internal val appId: String,
    private val dbName: String,
    private val config: OpenTrackerConfig
) {

    /**
     * SYNCHRONIZED lazy init gives concurrent callers one shared helper; the schema version is
     * fixed at 1.
     */
    internal val dbHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        DbHelper(context, dbName, null, 1)
    }

    /**
     * Event types whose tables the helper creates on first open and drops on a version change.
     */
    private val events = ArrayList<BaseEvent>()

    internal val priorityEvents = ArrayList<BaseEvent>()

    init {
        // 同一个 BlankEvent 实例同时用于普通列表和优先列表
        val blankEvent = CommonEvent("", "")
        events.add(blankEvent)
        events.add(PackEvent())
        priorityEvents.add(blankEvent)
    }

    data class QueryEventData(
        val originJson: JSONObject, val uploadJson: JSONObject
    )

    data class QueryEventResult(
        val eventList: List<QueryEventData>, val maxId: Long
    )

    internal inner class DbHelper(
        context: Context,
        name: String,
        factory: SQLiteDatabase.CursorFactory?,
        version: Int
    ) : SQLiteOpenHelper(context, name, factory, version) {

        /**
         * All tables are created in one transaction. If any statement throws, the error is logged
         * and the transaction is ended without being marked successful, so none of the tables are
         * kept.
         */
        override fun onCreate(db: SQLiteDatabase?) {
            try {
                db?.beginTransaction()
                for (event in events) {
                    db?.execSQL(event.getCreateTableSql())
                }
                db?.setTransactionSuccessful()
            } catch (e: Throwable) {
                Logger.errorWithThrowable("OpenEventDBHelper", "onCreate error", e)
            } finally {
                endTransaction(db)
            }
        }

        /**
         * Every listed table is dropped, discarding all stored events. onCreate then rebuilds them
         * in its own transaction after this one has ended.
         */
        override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            try {
                db!!.beginTransaction()
                for (event in events) {
                    db.execSQL("DROP TABLE IF EXISTS ${event.getTableName()}")
                }
                db.setTransactionSuccessful()
            } catch (e: Throwable) {
                Logger.errorWithThrowable("OpenEventDBHelper", "upgrade db failed", e)
            } finally {
                endTransaction(db)
            }

            onCreate(db)
        }

        /**
         * SQLiteOpenHelper's default onDowngrade throws, so a downgrade is handled the same way as
         * an upgrade: drop and recreate.
         */
        override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            onUpgrade(db, oldVersion, newVersion)
        }
    }

    /**
     * Ends a transaction only if the database is open and one is active, and logs rather than
     * rethrows. This lets finally blocks call it even when beginTransaction never ran or failed.
     */
    internal fun endTransaction(db: SQLiteDatabase?) {
        if (db != null && db.isOpen) {
            try {
                if (db.inTransaction()) {
                    db.endTransaction()
                }
            } catch (e: Throwable) {
                Logger.errorWithThrowable("OpenEventDBHelper", "end transaction failed", e)
            }
        }
    }

    /**
     * Rows come back oldest first, because the autoincrement _id grows with each insert.
     */
    internal fun buildSelectSql(tableName: String, size: Int): String {
        return "SELECT * FROM $tableName ORDER BY _id LIMIT ${size}"
    }

    internal fun queryEvents(
        db: SQLiteDatabase,
        event: BaseEvent,
        count: Int,
        limit: Int,
        maxId: Long?
    ): QueryEventResult {
        var cursor: Cursor? = null
        val dataList: MutableList<QueryEventData> = ArrayList()

        var currentMaxId: Long = 0L

        try {
            // A null or negative maxId means no upper bound on _id. For example, maxId=50 with
            // limit=10 reads the ten lowest ids that are at most 50.
            val sql = if (maxId != null && maxId >= 0L) {
                "SELECT * FROM ${event.getTableName()} WHERE _id <=  $maxId  ORDER BY _id LIMIT ${limit}"
            } else {
                buildSelectSql(event.getTableName(), limit)
            }
            cursor = db.rawQuery(sql, null)
            var curIndex = 0
            // The loop stops when rows run out or curIndex passes count. With count=2 and
            // limit=10, rows are taken at curIndex 0, 1 and 2, which is three rows.
            while (cursor.moveToNext() && curIndex <= count

            ) {
                // The same event instance is overwritten for each row, so its JSON must be built
                // before the cursor moves on.
                event.readFromCursor(cursor)
                val queryEvent = QueryEventData(
                   event.toPackJson(), try {
                        event.toUploadJson()
                    } catch (e: Throwable) {
                        Logger.errorWithThrowable("BaseEvent", "write pack failed", e)
                        JSONObject()
                    }
                )

                dataList.add(queryEvent)

                if (event.rowId > currentMaxId) {
                    currentMaxId = event.rowId
                }

                curIndex++
            }
        } catch (e: Throwable) {
            Logger.errorWithThrowable("OpenEventDBStore", "queryEventByPriority failed", e)
        } finally {
            cursor?.close()
        }
        // maxId stays 0 when no row was read, or when every rowId read is 0 or less.
        return QueryEventResult(dataList, currentMaxId)
    }

    /**
     * Stores one event in its table (its values go in as parameters). False when it failed.
     */
    internal fun insert(event: BaseEvent): Boolean {
        return try {
            val values = ContentValues()
            event.fillContentValues(values)
            // SQLiteDatabase.insert returns -1 on error, so a non-negative row id means success.
            // _id is not in the values, so autoincrement assigns it.
            dbHelper.writableDatabase.insert(event.getTableName(), null, values) >= 0
        } catch (e: Throwable) {
            Logger.errorWithThrowable("OpenEventDBStore", "insert ${event.getTableName()} failed", e)
            false
        }
    }

    internal fun handlePackEvent(packEvent: PackEvent, isSuccess: Boolean) {
        var db: SQLiteDatabase? = null
        try {
            db = dbHelper.writableDatabase
            if (isSuccess) {
                if (db.delete(
                        "open_pack_event",
                        "_id = ?",
                        arrayOf(packEvent.rowId.toString())
                    ) < 0
                ) {
                    Logger.error("OpenEventDBStore", "delete data failed")
                }
            } else {
                // The in-memory count is raised first, so the row's new fail_count includes this
                // failure.
                packEvent.failCount++
                val maxFailCount = max(config.deleteEventFailCount, 1)
                if (packEvent.failCount < maxFailCount) {
                    db.execSQL(
                        "UPDATE open_pack_event SET fail_count=${packEvent.failCount} WHERE _id=${packEvent.rowId}"
                    )
                } else {
                    Logger.debugWithTag(
                        "OpenEventDBStore",
                        "delete packEvent because fail too much. " + "dbId=" + packEvent.rowId
                    )
                    if (db.delete(
                            "open_pack_event",
                            "_id = ?",
                            arrayOf(packEvent.rowId.toString())
                        ) < 0
                    ) {
                        Logger.error("OpenEventDBStore", "delete data failed")
                    }
                }
            }
        } catch (e: Throwable) {
            Logger.errorWithThrowable("OpenEventDBStore", "handleSendPackEvent failed", e)
        } finally {
            endTransaction(db)
        }
    }
}
