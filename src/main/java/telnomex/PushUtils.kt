/*
 * Helpers for the push code: they map a Long id to a positive Int notification id, turn a JSON
 * extras string into a string map, and mask or default strings for log output.
 */
package telnomex

import org.json.JSONObject

internal fun Long.toNotificationId(): Int {
    if (this <= 0L) {
        return 1
    }

    if (this <= Int.MAX_VALUE.toLong()) {
        return this.toInt()
    }

    // Ids above the Int range wrap by remainder. For example, Int.MAX_VALUE + 5 becomes 5, and an
    // exact multiple of Int.MAX_VALUE gives 0, which is raised to 1.
    return (this % Int.MAX_VALUE.toLong()).toInt().coerceAtLeast(1)
}

/**
 * 将 JSON 字符串解析为非空字符串键值对。
 */
internal fun String.parseExtras(): HashMap<String, String> {
    val raw = trim()
    if (raw.isEmpty()) {
        return hashMapOf()
    }

    return runCatching {
        val jsonObject = JSONObject(raw)
        val extras = hashMapOf<String, String>()
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = jsonObject.opt(key)?.toString().orEmpty()
            extras[key] = value
        }
        extras
    }.getOrDefault(hashMapOf("extras" to raw))
}

internal fun String?.maskAppKey(): String {
    val appKey = this
    if (appKey.isNullOrBlank()) {
        return "空"
    }

    return if (appKey.length > 6) {
        "${appKey.take(3)}***${appKey.takeLast(3)}"
    } else {
        appKey
    }
}

internal fun String?.safeString(): String {
    return this?.takeIf { it.isNotBlank() } ?: "null"
}
