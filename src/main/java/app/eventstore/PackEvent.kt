/*
 * Row model for the open_pack_event table: a stored batch awaiting upload, together with its event
 * count and send-failure count. readFromCursor and fillContentValues convert between table columns
 * and fields. The JSON overrides expose the batch for packing and for the upload body.
 * OpenEventDatabase raises failCount when a send fails.
 */
package app.eventstore

import android.content.ContentValues
import android.database.Cursor
import org.json.JSONArray
import org.json.JSONObject

// 上报事件
class PackEvent : BaseEvent() {
    var eventCount: Int = 0

    var failCount: Int = 0

    internal var lastSentTime: Long = 0L

    internal var dataJson: JSONArray? = null

    internal var uploadData: JSONArray? = null

    /**
     * Columns are read by position in getColumns order, and the method returns 6, the index after
     * the last column read. If a JSON column fails to parse, that field keeps whatever value the
     * instance already held.
     */
    override fun readFromCursor(cursor: Cursor): Int {
        var index = 0
        rowId = cursor.getLong(index++)
        localTimeMs = cursor.getLong(index++)

        val dataJsonStr: String? = cursor.getString(index++)
        val uploadJsonStr: String? = cursor.getString(index++)

        eventCount = cursor.getInt(index++)
        failCount = cursor.getInt(index++)

        try {
            dataJson = JSONArray(dataJsonStr)
        } catch (e: Exception) { // 解析失败则忽略
        }
        try {
            uploadData = JSONArray(uploadJsonStr)
        } catch (e: Exception) { // 解析失败则忽略
        }

        return index
    }

    /**
     * Alternating name and type pairs. Their order must match the positions readFromCursor reads.
     */
    override fun getColumns(): MutableList<String> {
        return mutableListOf(
            "_id", "integer primary key autoincrement",
            "local_time_ms", "integer",
            "data_json_string", "text",
            "upload_data", "text",
            "event_count", "integer",
            "fail_count", "integer"
        )
    }

    override fun putJsonFields(jsonObject: JSONObject): JSONObject {
        super.putJsonFields(jsonObject)
        jsonObject.put("event_count", eventCount)
        jsonObject.put("fail_count", failCount)

        // Android's JSONObject.put with a null value removes the key, so a missing array leaves no
        // key in the output.
        jsonObject.put("data_json_string", dataJson)
        jsonObject.put("upload_data", uploadData)
        return jsonObject
    }

    override fun fillContentValues(values: ContentValues) {
        values.put("local_time_ms", localTimeMs)

        // Kotlin's toString on a null JSONArray yields the text "null". Parsing that text back
        // into a JSONArray fails, and readFromCursor ignores the failure.
        val dataJsonStr: String = try {
            dataJson.toString()
        } catch (e: Exception) {
            ""
        }
        values.put("data_json_string", dataJsonStr)

        val uploadDataStr: String = try {
            uploadData.toString()
        } catch (e: Exception) {
            ""
        }
        values.put("upload_data", uploadDataStr)

        values.put("event_count", eventCount)
        values.put("fail_count", failCount)
    }

    override fun getTableName(): String {
        return "open_pack_event"
    }

    override fun toUploadJson(): JSONObject {
        val json = JSONObject()
        // The upload body holds only the batch array, under common_events; a null array leaves the
        // body empty.
        json.put("common_events", uploadData)

        return json
    }

    override fun toString(): String {
        return super.toString() + " PackEvent{" +
                "eventCount=" + eventCount +
                ", failCount=" + failCount +
                '}'
    }
}
