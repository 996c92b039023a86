/*
 * Formats JSON with four-space indent; a leading [ selects array parsing, and anything else is
 * tried as an object.
 */
package com.devtodev.analytics.internal.utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object JsonPretty {
    /**
     * Indents a JSON object or array; text that isn't JSON comes back as it was.
     */
    fun toPrettyJson(text: String): String = try {
        if (text.trimStart().startsWith("[")) JSONArray(text).toString(4) else JSONObject(text).toString(4)
    } catch (e: JSONException) {
        text
    }
}
