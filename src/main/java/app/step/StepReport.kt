/*
 * Report item for a user's step within a level and session, serialised to JSON with a creation
 * timestamp. Equality and hashing use level, sessionId, step and inProgress but not the timestamp,
 * so two reports built at different times for the same step compare equal.
 */
package app.step

import org.json.JSONArray
import org.json.JSONObject
import report.JsonItem

internal class StepReport(
    private val level: Int,
    private val sessionId: Long,
    private val step: Int,
    private val inProgress: List<String>?,
) : JsonItem {
    /**
     * Captured once at construction, so repeated json reads give the same timestamp.
     */
    private val timestamp: Long = System.currentTimeMillis()
    override val code: String
        get() = ""

    override val json: String
        get() {
            val jsonObject = JSONObject()
            jsonObject.accumulate("code", code)
            jsonObject.accumulate("timestamp", timestamp)
            jsonObject.accumulate("level", level)
            jsonObject.accumulate("sessionId", sessionId)
            jsonObject.accumulate("step", step)
            // A null or empty list leaves the key out instead of writing an empty array.
            if (!inProgress.isNullOrEmpty()) {
                val jsonArray = JSONArray()
                inProgress.forEach {
                    jsonArray.put(it)
                }
                jsonObject.put("inProgress", jsonArray)
            }
            return jsonObject.toString()
        }

    override fun hashCode(): Int {
        var result: Int = level
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + step
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String = buildString {
        append("\n\t code: $code\n")
        append("\t timestamp: $timestamp\n")
        append("\t level: $level\n")
        append("\t sessionId: $sessionId\n")
        append("\t step: $step\n")
        if (!inProgress.isNullOrEmpty())
            append("\t inProgress: $inProgress\n")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StepReport) return false
        if (level != other.level) return false
        if (sessionId != other.sessionId) return false
        if (step != other.step) return false
        if (inProgress != other.inProgress) return false
        return true
    }
}
