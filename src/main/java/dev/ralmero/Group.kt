/*
 * Holds a group's id, title, reminder schedule, alarm id and archive time, and converts it to and
 * from a JSONObject whose keys match the property names.
 */
package dev.ralmero

import org.json.JSONObject

// Группа со своим графиком напоминаний и своим будильником.

data class Group(
    val id: String,
    val title: String,
    val schedule: Schedule,
    val alarmId: Int,   // id собственного будильника группы
    /** > 0 — группа в архиве. */
    val archivedAt: Long = 0L,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("title", title)
        .put("schedule", schedule.toJson())
        .put("alarmId", alarmId)
        .put("archivedAt", archivedAt)

    companion object {
        // Missing keys fall back to org.json defaults: empty id and title, alarmId 0 and
        // archivedAt 0, which means not archived; when Schedule.fromJson gives null, the group
        // gets a single 09:00 time.
        fun fromJson(o: JSONObject) = Group(
            id = o.optString("id"),
            title = o.optString("title"),
            schedule = Schedule.fromJson(o.optJSONObject("schedule"))
                ?: Schedule.Times(listOf("09:00")),
            alarmId = o.optInt("alarmId"),
            archivedAt = o.optLong("archivedAt", 0L)
        )
    }
}
