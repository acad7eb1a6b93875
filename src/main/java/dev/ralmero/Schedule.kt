/*
 * Models a schedule as one of three variants: fixed clock times on optional weekdays, a fixed step
 * between two daily times, or a single epoch-millisecond moment. toJson writes a "type" tag that
 * fromJson reads back to rebuild the same variant. next finds the first moment strictly after a
 * given instant by asking slots for each local date in turn, and human builds a display label.
 */
package dev.ralmero

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

sealed class Schedule {
    /** at: ["09:00","12:00"], days: 1..7 (пусто = каждый день) */
    data class Times(val at: List<String>, val days: Set<Int> = emptySet()) : Schedule()
    data class Interval(val everyMin: Int, val from: String, val to: String) : Schedule()
    data class Once(val at: Long) : Schedule()

    fun toJson(): JSONObject = when (this) {
        is Times -> JSONObject().put("type", "times")
            .put("at", JSONArray(at)).put("days", JSONArray(days.sorted()))
        is Interval -> JSONObject().put("type", "interval")
            .put("every", everyMin).put("from", from).put("to", to)
        is Once -> JSONObject().put("type", "once").put("at", at)
    }

    /** строго после `after`; перебор до 400 суток вперёд */
    fun next(after: Long, zone: ZoneId = ZoneId.systemDefault()): Long? {
        // Once skips the day scan and returns its moment only if it is strictly later.
        if (this is Once) return if (at > after) at else null
        var d = Instant.ofEpochMilli(after).atZone(zone).toLocalDate()
        // Covers the start date plus 400 more; a Times whose days or times never match returns
        // null after the scan.
        repeat(401) {
            // Times and Interval slots come back in ascending order, so the first later one is the
            // earliest.
            for (s in slots(d, zone)) if (s > after) return s
            d = d.plusDays(1)
        }
        return null
    }

    fun slots(date: LocalDate, zone: ZoneId = ZoneId.systemDefault()): List<Long> = when (this) {
        is Once -> if (Instant.ofEpochMilli(at).atZone(zone).toLocalDate() == date) listOf(at) else emptyList()
        is Times -> {
            // Uses ISO numbering, where Monday is 1 and Sunday is 7.
            if (days.isNotEmpty() && date.dayOfWeek.value !in days) emptyList()
            else at.mapNotNull { parseHm(it)?.let { t -> date.atTime(t).atZone(zone).toInstant().toEpochMilli() } }.sorted()
        }
        is Interval -> {
            val a = parseHm(from) ?: LocalTime.of(8, 0)
            val b = parseHm(to) ?: LocalTime.of(22, 0)
            // Steps below 5 minutes are raised to 5, so an everyMin of 0 still advances.
            val step = if (everyMin >= 5) everyMin else 5
            val out = ArrayList<Long>()
            var t: LocalDateTime = date.atTime(a)
            val end = date.atTime(b)
            // The end is inclusive: a 08:00 start, a 09:00 end and a step of 30 give 08:00, 08:30
            // and 09:00. Output is capped at 300 slots.
            while (!t.isAfter(end) && out.size < 300) {
                out.add(t.atZone(zone).toInstant().toEpochMilli())
                t = t.plusMinutes(step.toLong())
            }
            out
        }
    }

    fun human(): String = when (this) {
        is Once -> "один раз"
        is Times -> at.joinToString(", ") + if (days.isNotEmpty())
            " · " + days.sorted().joinToString("") { dowShort(it) } else ""
        is Interval -> "каждые ${humanMinutes(everyMin)} · $from–$to"
    }

    companion object {
        fun fromJson(o: JSONObject?): Schedule? {
            if (o == null) return null
            return when (o.optString("type")) {
                "times" -> {
                    val a = o.optJSONArray("at") ?: JSONArray()
                    val ds = o.optJSONArray("days") ?: JSONArray()
                    Times((0 until a.length()).map { a.getString(it) }, (0 until ds.length()).map { ds.getInt(it) }.toSet())
                }
                "interval" -> Interval(o.optInt("every", 120), o.optString("from", "08:00"), o.optString("to", "22:00"))
                "once" -> Once(o.optLong("at"))
                else -> null
            }
        }
    }
}
