/*
 * Defines the base for events stored as SQLite rows and sent as JSON. Subclasses extend the column
 * list, cursor reading, ContentValues and pack JSON by calling super first and then appending
 * their own fields, so the order in getColumns must match the order readFromCursor consumes. Each
 * instance takes its localEventId from one AtomicLong shared by the whole process, whose seed is
 * built lazily the first time an id is needed.
 */
package app.eventstore

import android.content.ContentValues
import android.database.Cursor
import android.os.SystemClock
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject
import log.Logger

abstract class BaseEvent : Cloneable {
    var localEventId: Long = 0
    var rowId: Long = 0

    var localTimeMs: Long = 0
    var appId: String? = null

    constructor() {
        this.localTimeMs = System.currentTimeMillis()
        assignLocalEventId()
    }

    /**
     * Reads _id, local_time_ms, _app_id and _local_event_id in that fixed order and returns the
     * next column index, so a subclass continues from there. The local id is stored as varchar; a
     * null, empty or unparsable value leaves the id assigned in the constructor.
     */
    open fun readFromCursor(cursor: Cursor): Int {
        var baseIndex = 0
        rowId = cursor.getLong(baseIndex++)
        localTimeMs = cursor.getLong(baseIndex++)
        appId = cursor.getString(baseIndex++)

        val localIdStr = cursor.getString(baseIndex++)
        if (localIdStr != null && localIdStr.isNotEmpty()) {
            try {
                localEventId = localIdStr.toLong()
            } catch (t: Throwable) {
            }
        }
        return baseIndex
    }

    open fun getColumns(): MutableList<String> {
        // Flat list of alternating column name and SQL type; getCreateTableSql reads it two
        // entries at a time.
        val columns: MutableList<String> = mutableListOf()
        columns.add("_id")
        columns.add("integer primary key autoincrement")
        columns.add("local_time_ms")
        columns.add("integer")
        columns.add("_app_id")
        columns.add("varchar")
        columns.add("_local_event_id")
        columns.add("varchar")
        return columns
    }

    open fun putJsonFields(data:JSONObject):JSONObject {
        data.put("_local_event_id", localEventId)
        data.put("local_time_ms", localTimeMs)
        data.put("_app_id", appId)
        data.put("priority", 0)
        return data
    }
    /**
     * The copy gets a fresh localEventId, so a clone never shares its id with the original.
     */
    public override fun clone(): Any {
        try {
            val baseEvent: BaseEvent = super.clone() as BaseEvent
            baseEvent.assignLocalEventId()
            return baseEvent
        } catch (th: Throwable) {
            Logger.errorWithThrowable("BaseEvent", "Clone data failed", th)
            return Any()
        }
    }

    /**
     * _id is left out so the autoincrement column assigns it; the local id is written as text to
     * match its varchar column.
     */
    open fun fillContentValues(cv:ContentValues) {
        cv.put("local_time_ms", localTimeMs)
        cv.put("_app_id", appId)
        cv.put("_local_event_id", localEventId.toString())
    }
    fun assignLocalEventId() {
        idGenerator.value.incrementAndGet().also { localEventId = it }
    }

    fun toPackJson(): JSONObject {
        var json = JSONObject()
        // putJsonFields mutates the same object, so on failure the fields written before the error
        // are still returned.
        try {
            json = putJsonFields(json)
        } catch (t:Throwable) {
            Logger.errorWithThrowable("BaseEvent", "write pack failed", t)
        }
        return json
    }

    /**
     * For CommonEvent this yields "create table if not exists common_event(_id integer primary key
     * autoincrement,local_time_ms integer,_app_id varchar,_local_event_id varchar,event
     * varchar,params varchar)"; the trailing comma is removed before closing.
     */
    fun getCreateTableSql(): String {
        var table = getTableName()
        val columns: List<String> = getColumns()
        val sql = StringBuilder(128)
        sql.append("create table if not exists ").append(table).append("(")
        var i = 0
        while (i< columns.size) {
            val first = columns[i]
            val second = columns[i + 1]
            sql.append(first).append(" ").append(second)
            sql.append(",")
            i += 2
        }
        sql.delete(sql.length - 1, sql.length)
        sql.append(")")
        return sql.toString()
    }

    abstract fun getTableName(): String

    abstract fun toUploadJson(): JSONObject

    companion object {
        val idGenerator: Lazy<AtomicLong> = lazy(IdSeedFactory)
    }

    /**
     * Seed trace: elapsedRealtime 12,345,678 ms gives q = 12345; with a random value of 42 (range
     * 0 to 98) the seed is (1234500 + 42) * 100000 = 123454200000.
     */
    internal object IdSeedFactory : () -> AtomicLong {
        override operator fun invoke(): AtomicLong {
            val q = SystemClock.elapsedRealtime() / 1000
            val randomNumber = SecureRandom().nextInt(99)
            val id = (q * 100 + randomNumber) * 100000
            return AtomicLong(id)
        }
    }
}
