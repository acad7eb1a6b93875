/*
 * Describes a recurring series and answers when it fires. Each method takes the series start as
 * epoch milliseconds: its local date is the first possible day, and its local time is reused for
 * every occurrence. hitsRaw tests one day against the pattern and end day, hits also drops skipped
 * dates, count adds up hits to untilDay, and next walks forward day by day. toJson and fromJson
 * carry all five fields.
 */
package dev.ralmero

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Повтор события: паттерн + до какого дня. [skip] — дни (yyyy-MM-dd), в которые вхождение
 * пропускается.
 */
data class Repeat(
    val kind: String,
    val every: Int = 1,
    val days: Set<Int> = emptySet(),
    val untilDay: String? = null,
    val skip: Set<String> = emptySet(),
) {
    /**
     * Builds a short caption. Weekday numbers follow DayOfWeek.value, so 1 picks the first
     * DOW_SHORT entry. Only the number of skipped days is appended, not their dates.
     */
    fun label(): String {
        val base = when {
            kind == MONTH_DAY && days.isNotEmpty() -> "${days.sorted().joinToString(",")}-го числа"
            kind == WEEK_DAYS && days.isNotEmpty() -> days.sorted().joinToString(",") { DOW_SHORT[it - 1] }
            kind == EVERY_DAYS && every == 1 -> "каждый день"
            kind == EVERY_DAYS -> "каждые $every дн."
            else -> "повтор"
        }
        return base + if (skip.isNotEmpty()) " · кроме ${skip.size}" else ""
    }

    /** Следующее вхождение строго после [after], в зоне системы, с тем же временем, что у серии
     *  ([from]). Пропускаемые дни обходим и идём к следующему подходящему дню. [untilDay] жёсткий. */
    fun next(from: Long, after: Long): Long? {
        val zone = ZoneId.systemDefault()
        val seriesZoned = Instant.ofEpochMilli(from).atZone(zone)
        val time = seriesZoned.toLocalTime()
        // An untilDay that fails to parse counts as no end day, the same as null.
        val until = untilDay?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        var day = Instant.ofEpochMilli(after).atZone(zone).toLocalDate()
        // Scans at most 401 calendar days, starting with the local date of after; with no hit in
        // that window the result is null. Example: every = 3 from the 1st, with after on the 5th,
        // rejects the 5th and 6th and returns the 7th, because 6 days divide by 3.
        repeat(401) {
            if (until != null && day.isAfter(until)) return null
            val seriesDay = seriesZoned.toLocalDate()
            val hit = !day.isBefore(seriesDay) && when {
                kind == MONTH_DAY -> monthDayHit(day)
                kind == WEEK_DAYS -> day.dayOfWeek.value in days
                else -> {
                    val step = maxOf(every, 1).toLong()
                    val diff = ChronoUnit.DAYS.between(seriesDay, day)
                    diff >= 0 && diff % step == 0L
                }
            }
            // Skip entries match the ISO yyyy-MM-dd text that LocalDate.toString produces.
            if (hit && day.toString() !in skip) {
                val t = day.atTime(time).atZone(zone).toInstant().toEpochMilli()
                // The first scanned day is the day of after itself, so an occurrence earlier that
                // day, or at the same instant, is passed over.
                if (t > after) return t
            }
            day = day.plusDays(1)
        }
        return null
    }

    /** Повторяется ли день, с учётом пропусков. */
    fun hits(from: Long, day: LocalDate, zone: ZoneId = ZoneId.systemDefault()): Boolean =
        hitsRaw(from, day, zone) && day.toString() !in skip

    /** Паттерн (и [untilDay]) без учёта пропусков. */
    fun hitsRaw(from: Long, day: LocalDate, zone: ZoneId = ZoneId.systemDefault()): Boolean {
        val seriesDay = Instant.ofEpochMilli(from).atZone(zone).toLocalDate()
        if (day.isBefore(seriesDay)) return false
        val until = untilDay?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        if (until != null && day.isAfter(until)) return false
        // A non-positive every is clamped to 1, so EVERY_DAYS then fires daily.
        return when {
            kind == MONTH_DAY -> monthDayHit(day)
            kind == WEEK_DAYS -> day.dayOfWeek.value in days
            else -> ChronoUnit.DAYS.between(seriesDay, day) % maxOf(every, 1) == 0L
        }
    }

    /** «31-го» в коротком месяце сработает 30-го/28-го. */
    private fun monthDayHit(day: LocalDate): Boolean {
        if (day.dayOfMonth in days) return true
        val last = day.lengthOfMonth()
        // Example: days = {31} in a 28-day February fires on the 28th, and days = {30, 31} fires
        // there just once.
        return day.dayOfMonth == last && days.any { it > last }
    }

    /** Число вхождений от [from] до [untilDay] включительно, без пропусков; null = бесконечно. */
    fun count(from: Long, zone: ZoneId = ZoneId.systemDefault()): Int? {
        // Null when untilDay is absent or unparseable. The loop starts at the series day and
        // counts only days that pass hits, so skipped dates lower the total.
        val until = untilDay?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return null
        var n = 0
        var day = Instant.ofEpochMilli(from).atZone(zone).toLocalDate()
        while (!day.isAfter(until)) {
            if (hits(from, day, zone)) n++
            day = day.plusDays(1)
        }
        return n
    }

    fun toJson(): JSONObject = JSONObject()
        .put("kind", kind)
        .put("every", every)
        .put("days", JSONArray(days.sorted()))
        .put("untilDay", untilDay ?: JSONObject.NULL)
        .put("skip", JSONArray(skip.sorted()))

    companion object {
        const val EVERY_DAYS = "days"
        const val WEEK_DAYS = "week"
        const val MONTH_DAY = "month"

        val DOW_SHORT = listOf("пн", "вт", "ср", "чт", "пт", "сб", "вс")

        fun fromJson(o: JSONObject?): Repeat? {
            if (o == null) return null
            val arr = o.optJSONArray("days")
            val days = mutableSetOf<Int>()
            if (arr != null) for (i in 0 until arr.length()) days.add(arr.optInt(i))
            val sk = o.optJSONArray("skip")
            val skip = mutableSetOf<String>()
            if (sk != null) for (i in 0 until sk.length()) skip.add(sk.optString(i))
            // An absent kind defaults to EVERY_DAYS and an absent every to 1. isNull is true both
            // for a missing untilDay and for an explicit JSON null.
            return Repeat(
                kind = o.optString("kind", EVERY_DAYS),
                every = o.optInt("every", 1),
                days = days,
                untilDay = if (o.isNull("untilDay")) null else o.optString("untilDay"),
                skip = skip,
            )
        }
    }
}
