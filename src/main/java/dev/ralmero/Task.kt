/*
 * Models a task as an immutable record with a start, an optional end, completion and soft-deletion
 * stamps and an optional Repeat series, and converts it to and from JSON. Derived properties
 * decide whether it is live, how long it lasts and whether it counts as a timed span. onDay and
 * nextAt pass recurrence questions to Repeat, using the start time as the series base. toJson and
 * fromJson are paired: nullable fields are written as JSON null and read back through isNull, so a
 * round trip keeps absent values absent.
 */
package dev.ralmero

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

/** Дело: точечное (at) или на время (at/until), либо из дневника. */
data class Task(
    val id: String,
    val title: String,
    val at: Long?,                // старт
    val createdAt: Long,
    val doneAt: Long? = null,
    val snoozeCount: Int = 0,
    val moveCount: Int = 0,
    val important: Boolean = false,
    val note: String? = null,
    val fromDiary: Boolean = false,
    val alarmId: Int,
    val deletedAt: Long = 0L,
    val until: Long? = null,
    /** Уровень напоминания, по умолчанию "alarm". */
    val level: String = "alarm",
    /** Id плана, если дело из плана. */
    val planId: String? = null,
    /** Повтор, если это «шаблон» серии. */
    val repeat: Repeat? = null
) {
    /**
     * Live only while it is neither soft-deleted (deletedAt stays 0 until then) nor completed.
     */
    val active: Boolean get() = deletedAt == 0L && doneAt == null
    /**
     * Null unless both ends exist and until is strictly later; e.g. at=0, until=900000 gives
     * 900000 ms, exactly the 15-minute span threshold, while until equal to at gives null.
     */
    val durationMs: Long? get() = if (at != null && until != null && until > at) until - at else null
    /** Дело занимает время (≥ 15 мин)? */
    val isSpan: Boolean get() = (durationMs ?: 0) >= 15 * 60_000L
    /** Дело на время идёт в момент now? */
    fun spanRunning(now: Long): Boolean = active && isSpan && at != null && until != null && now >= at && now < until
    /** Следующий запуск по повтору, после «after». */
    fun nextAt(after: Long): Long? = repeat?.next(at ?: createdAt, after)
    /** Приходится ли дело на день day (с учётом повтора)? */
    fun onDay(day: LocalDate, zone: ZoneId = ZoneId.systemDefault()): Boolean = onDay(day, zone, false)
    /**
     * A deleted task or one without a start never matches, even with a repeat. The start's own
     * calendar day in the zone matches before the series is consulted, and withSkipped switches
     * the series check to the raw variant.
     */
    fun onDay(day: LocalDate, zone: ZoneId = ZoneId.systemDefault(), withSkipped: Boolean): Boolean {
        if (deletedAt != 0L) return false
        val base = at ?: return false
        if (Instant.ofEpochMilli(base).atZone(zone).toLocalDate() == day) return true
        if (repeat == null) return false
        return if (withSkipped) repeat.hitsRaw(base, day, zone) else repeat.hits(base, day, zone)
    }
    /**
     * Compares the day's ISO yyyy-MM-dd text against the repeat's skip entries; false when there
     * is no repeat.
     */
    fun skippedOn(day: LocalDate): Boolean = repeat?.skip?.contains(day.toString()) == true
    /** Дело длится прямо сейчас? */
    fun running(now: Long): Boolean = at != null && until != null && active && now >= at && now < until

    /**
     * Null fields are stored as JSONObject.NULL rather than omitted, so fromJson's isNull checks
     * restore them as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("title", title).put("at", at ?: JSONObject.NULL)
        .put("createdAt", createdAt).put("doneAt", doneAt ?: JSONObject.NULL)
        .put("snoozeCount", snoozeCount).put("moveCount", moveCount).put("important", important)
        .put("note", note ?: JSONObject.NULL).put("fromDiary", fromDiary)
        .put("alarmId", alarmId).put("deletedAt", deletedAt)
        .put("until", until ?: JSONObject.NULL).put("level", level)
        .put("planId", planId ?: JSONObject.NULL)
        .put("repeat", repeat?.toJson() ?: JSONObject.NULL)

    companion object {
        // Missing keys count as null for the nullable fields; other absent numbers become 0,
        // absent booleans false, and level falls back to alarm.
        fun fromJson(o: JSONObject) = Task(
            id = o.optString("id"), title = o.optString("title"),
            at = if (o.isNull("at")) null else o.optLong("at"),
            createdAt = o.optLong("createdAt"),
            doneAt = if (o.isNull("doneAt")) null else o.optLong("doneAt"),
            snoozeCount = o.optInt("snoozeCount"), moveCount = o.optInt("moveCount"),
            important = o.optBoolean("important"),
            note = if (o.isNull("note")) null else o.optString("note"),
            fromDiary = o.optBoolean("fromDiary"), alarmId = o.optInt("alarmId"),
            deletedAt = o.optLong("deletedAt", 0),
            until = if (o.isNull("until")) null else o.optLong("until"),
            level = o.optString("level", "alarm"),
            planId = if (o.isNull("planId")) null else o.optString("planId"),
            repeat = Repeat.fromJson(o.optJSONObject("repeat"))
        )
    }
}
