/*
 * Holds one note tied to an event by eventId and converts it to and from a JSONObject. The `day`
 * function turns the millisecond timestamp `at` into a calendar date in a given zone.
 */
package dev.ralmero

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

/** Заметка, привязанная к событию. Удаление мягкое: через `deletedAt`. */
data class EventNote(
    val id: String,
    val eventId: String,
    val at: Long,
    val text: String,
    val deletedAt: Long = 0,
) {
    /**
     * The date depends on the zone: the same `at` can fall on different days in zones either side
     * of midnight.
     */
    fun day(zone: ZoneId = ZoneId.systemDefault()): LocalDate =
        Instant.ofEpochMilli(at).atZone(zone).toLocalDate()

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("eventId", eventId).put("at", at).put("text", text)
        .put("deletedAt", deletedAt)

    companion object {
        // Absent keys take the optString/optLong defaults rather than failing, so null comes only
        // from an exception.
        fun fromJson(o: JSONObject): EventNote? = try {
            EventNote(
                o.optString("id"), o.optString("eventId"), o.optLong("at"),
                o.optString("text"), o.optLong("deletedAt", 0),
            )
        } catch (_: Exception) {
            null
        }
    }
}
