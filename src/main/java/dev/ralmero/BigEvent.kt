package dev.ralmero

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONObject

/**
 * Большое событие: тема с диапазоном дат.
 * Даты храним строками "yyyy-MM-dd" (ISO) и парсим в LocalDate на лету.
 */
data class BigEvent(
    val id: String,
    val title: String,
    val from: String,            // yyyy-MM-dd
    val to: String,              // yyyy-MM-dd
    val level: String = "yellow",
    val goal: String? = null,    // цель события
    val createdAt: Long = System.currentTimeMillis(),
    val closedAt: Long = 0L,     // момент закрытия, 0 — не закрыто
    val result: String? = null,  // итог события
    val aiText: String = "",     // текст ответа ИИ
    val aiAt: Long = 0L,
    val deletedAt: Long = 0L     // момент удаления, 0 — не удалено
) {
    /**
     * An event counts as active only while it is neither deleted nor closed; its dates play no
     * part.
     */
    val active get() = deletedAt == 0L && closedAt == 0L   // не удалено и не закрыто

    /**
     * An unparsable start date falls back to today.
     */
    fun fromDay(): LocalDate = runCatching { LocalDate.parse(from) }.getOrElse { LocalDate.now() }
    /**
     * An unparsable end date falls back to the start day, which makes a one-day window.
     */
    fun toDay(): LocalDate = runCatching { LocalDate.parse(to) }.getOrElse { fromDay() }

    /** Число дней в окне, включительно. */
    fun days(): Int = (ChronoUnit.DAYS.between(fromDay(), toDay()) + 1).toInt().coerceAtLeast(1)

    /** На каком дне окна находится day (1..N), либо null если вне окна. */
    fun dayIndex(day: LocalDate = LocalDate.now()): Int? =
        if (day.isBefore(fromDay()) || day.isAfter(toDay())) null
        else (ChronoUnit.DAYS.between(fromDay(), day) + 1).toInt()

    /**
     * Both ends are inclusive, matching the bounds in dayIndex.
     */
    fun covers(day: LocalDate): Boolean = !day.isBefore(fromDay()) && !day.isAfter(toDay())

    /** Состояние на момент day. */
    fun state(day: LocalDate = LocalDate.now()): String = when {
        // Deletion outranks closing, and both outrank the dates, so a closed event never reports
        // "overdue".
        deletedAt != 0L -> ST_GONE
        closedAt != 0L -> ST_CLOSED
        day.isBefore(fromDay()) -> ST_SOON
        day.isAfter(toDay()) -> ST_OVERDUE
        else -> ST_RUNNING
    }

    /**
     * A null goal or result is written as JSON null so that isNull in fromJson restores null
     * instead of a string.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("title", title).put("from", from).put("to", to).put("level", level)
        .put("goal", goal ?: JSONObject.NULL)
        .put("createdAt", createdAt).put("closedAt", closedAt).put("result", result ?: JSONObject.NULL)
        .put("aiText", aiText).put("aiAt", aiAt).put("deletedAt", deletedAt)

    companion object {
        // Missing fields become empty strings, and a missing createdAt becomes 0 rather than the
        // current time.
        fun fromJson(o: JSONObject): BigEvent? = try {
            BigEvent(
                o.optString("id"), o.optString("title"), o.optString("from"), o.optString("to"),
                o.optString("level", "yellow"),
                if (o.isNull("goal")) null else o.optString("goal"),
                o.optLong("createdAt"), o.optLong("closedAt", 0L),
                if (o.isNull("result")) null else o.optString("result"),
                o.optString("aiText", ""), o.optLong("aiAt", 0L), o.optLong("deletedAt", 0L)
            )
        } catch (e: Exception) { null }
    }
}
