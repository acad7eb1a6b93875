package dev.ralmero

import java.time.LocalDate
import java.time.temporal.ChronoUnit

import org.json.JSONObject

/** Курс со сроком в днях, отсчитываемым от дня записи. */
data class Course(
    val id: String,
    val title: String,
    val startDay: String,             // день записи «yyyy-MM-dd»
    val days: Int,                    // срок, дней
    val pausedUntil: Long? = null,    // мс, до которого курс на паузе
    val endedAt: Long? = null,        // мс окончания курса
) {
    /** Номер дня курса относительно сегодня: с 1 (день записи); до начала — null. */
    fun dayIndex(today: LocalDate = LocalDate.now()): Int? = try {
        // A malformed or empty startDay, which fromJson yields when the key is missing, throws
        // here and makes the result null.
        val start = LocalDate.parse(startDay)
        // The day of record counts as 1: a start of yesterday gives 2.
        val d = (ChronoUnit.DAYS.between(start, today)).toInt() + 1
        // A start later than today gives 0 or less, reported as null.
        if (d >= 1) d else null
    } catch (e: Exception) { null }

    /** Неделя курса (1..N) относительно сегодня; паузы не учитываются. */
    fun weekIndex(today: LocalDate = LocalDate.now()): Int? =
        dayIndex(today)?.let { (it - 1) / 7 + 1 }

    /** Дней осталось до конца срока. */
    fun daysLeft(today: LocalDate = LocalDate.now()): Int? =
        dayIndex(today)?.let { (days - it + 1).coerceAtLeast(0) }

    /**
     * Nulls are written as JSONObject.NULL so fromJson's isNull check reads them back as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("title", title).put("startDay", startDay).put("days", days)
        .put("pausedUntil", pausedUntil ?: JSONObject.NULL)
        .put("endedAt", endedAt ?: JSONObject.NULL)

    companion object {
        // A missing days falls back to 30.
        fun fromJson(o: JSONObject) = Course(
            id = o.optString("id"),
            title = o.optString("title"),
            startDay = o.optString("startDay"),
            days = o.optInt("days", 30),
            pausedUntil = if (o.isNull("pausedUntil")) null else o.optLong("pausedUntil"),
            endedAt = if (o.isNull("endedAt")) null else o.optLong("endedAt"),
        )
    }
}
