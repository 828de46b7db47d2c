/*
 * Holds a named event with an optional params string and stores it in the common_event table with
 * event and params varchar columns after the base ones. Stored and pack JSON use the keys event
 * and params, while upload JSON uses event_name, event_params and event_time, the last taken from
 * localTimeMs.
 */
package app.eventstore

import android.content.ContentValues
import android.database.Cursor
import org.json.JSONObject

class CommonEvent : app.eventstore.BaseEvent {
    var eventName: String
    var eventParams: String? = null

    constructor(eventName: String, eventParams: String?) : super() {
        this.eventName = eventName
        this.eventParams = eventParams
    }

    /**
     * Continues at the index returned by the base read, so these two columns must stay last in
     * getColumns.
     */
    override fun readFromCursor(cursor: Cursor): Int {
        var baseIndex : Int = super.readFromCursor(cursor)
        eventName = cursor.getString(baseIndex++)
        eventParams = cursor.getString(baseIndex++)
        return baseIndex
    }

    override fun getColumns(): MutableList<String> {
        val columns: MutableList<String> = super.getColumns()
        columns.add("event")
        columns.add("varchar")
        columns.add("params")
        columns.add("varchar")
        return columns
    }

    override fun putJsonFields(data: JSONObject): JSONObject {
        super.putJsonFields(data)
        data.put("event", this.eventName)
        data.put("params", this.eventParams)
        return data
    }

    override fun fillContentValues(cv: ContentValues) {
        super.fillContentValues(cv)
        cv.put("event", eventName)
        cv.put("params", eventParams)
    }

    override fun getTableName(): String {
        return "common_event"
    }

    override fun toUploadJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("event_name", this.eventName)
        jsonObject.put("event_params", this.eventParams)
        jsonObject.put("event_time", localTimeMs)
        return  jsonObject
    }
}
