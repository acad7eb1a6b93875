/*
 * Routine holds one routine's goal, schedule and reminder settings, and toJson and fromJson
 * convert it to and from org.json objects. Optional fields are written as explicit JSON nulls and
 * read back through isNull checks, so null values survive a round trip.
 */
package dev.ralmero

import org.json.JSONObject

/**
 * Модель рутины: цель, график и настройки напоминания.
 *
 * Всё плоское и разворачивается в JSON и обратно.
 */
data class Routine(
    val id: String,
    val title: String,
    val kind: String,
    val schedule: Schedule,
    val target: Double? = null,
    val unit: String? = null,
    val step: Double? = null,
    val groupId: String? = null,
    val courseId: String? = null,
    val channel: String = "quiet",
    val level: String = "green",
    val pausedUntil: Long? = null,
    val createdAt: Long,
    val alarmId: Int,
    val archivedAt: Long = 0,
) {
    // Активна, если не в архиве и пауза (если была) уже закончилась к моменту now.
    fun liveAt(now: Long): Boolean =
        archivedAt == 0L && (pausedUntil == null || pausedUntil <= now)

    /**
     * Each nullable field is written as JSONObject.NULL rather than omitted, so the key is always
     * present; the schedule is nested as its own object.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("kind", kind)
        .put("schedule", schedule.toJson())
        .put("target", target ?: JSONObject.NULL)
        .put("unit", unit ?: JSONObject.NULL)
        .put("step", step ?: JSONObject.NULL)
        .put("groupId", groupId ?: JSONObject.NULL)
        .put("courseId", courseId ?: JSONObject.NULL)
        .put("channel", channel)
        .put("level", level)
        .put("pausedUntil", pausedUntil ?: JSONObject.NULL)
        .put("createdAt", createdAt)
        .put("alarmId", alarmId)
        .put("archivedAt", archivedAt)

    companion object {
        // isNull is true for a missing key as well as for NULL, so an absent optional field
        // becomes null, not NaN or 0. Missing channel, level and archivedAt fall back to the
        // constructor defaults; kind falls back to "custom"; createdAt and alarmId fall back to 0.
        // An unreadable schedule falls back to a single 09:00 time.
        fun fromJson(o: JSONObject) = Routine(
            id = o.optString("id"),
            title = o.optString("title"),
            kind = o.optString("kind", "custom"),
            schedule = Schedule.fromJson(o.optJSONObject("schedule")) ?: Schedule.Times(listOf("09:00")),
            target = if (o.isNull("target")) null else o.optDouble("target"),
            unit = if (o.isNull("unit")) null else o.optString("unit"),
            step = if (o.isNull("step")) null else o.optDouble("step"),
            groupId = if (o.isNull("groupId")) null else o.optString("groupId"),
            courseId = if (o.isNull("courseId")) null else o.optString("courseId"),
            channel = o.optString("channel", "quiet"),
            level = o.optString("level", "green"),
            pausedUntil = if (o.isNull("pausedUntil")) null else o.optLong("pausedUntil"),
            createdAt = o.optLong("createdAt"),
            alarmId = o.optInt("alarmId"),
            archivedAt = o.optLong("archivedAt", 0),
        )
    }
}
