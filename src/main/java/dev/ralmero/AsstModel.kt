/*
 * Defines the string constants for levels, channels, demo kinds and reference types, plus tables
 * that map them to symbols and titles. It also holds pure helpers that parse and render times,
 * days, durations and numbers. The notifier uses these strings directly as channel ids. It also
 * calls the night-window check to reroute notifications during quiet hours.
 */
package dev.ralmero

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * Ассистент — уровни, типы рутин и вспомогательные функции даты/времени.
 */

// версия схемы данных ассистента
const val ASST_SCHEMA = 1

// ─── Уровни/каналы/типы ─────────────────────────────────────────────────────
const val LV_ALARM  = "alarm"
const val LV_RED    = "red"
const val LV_YELLOW = "yellow"
const val LV_GREEN  = "green"

/**
 * CH_ALARM holds the same string as LV_ALARM, and the notifier passes a level straight through as
 * a channel id, so the two must stay equal.
 */
const val CH_ALARM = "alarm"
const val CH_QUIET = "quiet"

const val DEMO_SPAN  = "span"
const val DEMO_QUIET = "quiet"

/** Типы объектов, на которые может ссылаться запись. */
const val REF_ROUTINE = "routine"
const val REF_TASK    = "task"
const val REF_GROUP   = "group"

/**
 * Each triple is level id, symbol and title. levelEmoji and levelTitle search it in order and fall
 * back to the yellow values for an unknown level.
 */
val LEVELS = listOf(
    Triple(LV_ALARM,  "🔔", "Будильник"),
    Triple(LV_RED,    "🔴", "Важное"),
    Triple(LV_YELLOW, "🟡", "Обычное"),
    Triple(LV_GREEN,  "🟢", "Фон"))

val ROUTINE_KINDS = listOf(
    "water"      to "Вода",
    "supplement" to "Добавки",
    "meal"       to "Еда",
    "workout"    to "Тренировка",
    "measure"    to "Замер",
    "custom"     to "Своё")

fun levelEmoji(level: String) = LEVELS.firstOrNull { it.first == level }?.second ?: "🟡"
fun levelTitle(level: String) = LEVELS.firstOrNull { it.first == level }?.third ?: "Обычное"
/**
 * An unknown kind is shown as its raw id rather than a fallback title.
 */
fun kindTitle(kind: String) = ROUTINE_KINDS.firstOrNull { it.first == kind }?.second ?: kind
fun kindEmoji(kind: String) = when (kind) {
    "water" -> "💧"; "supplement" -> "💊"; "meal" -> "🍽"
    "workout" -> "🏋"; "measure" -> "📏"; else -> "🔁"
}

// ─── Время/дата ─────────────────────────────────────────────────────────────
fun parseHm(s: String?): LocalTime? = try {
    // A missing minute part counts as zero, so "7" gives 07:00. Null, blank, non-numeric or
    // out-of-range input such as "25:00" throws inside and yields null.
    val p = (s ?: "").split(":")
    LocalTime.of(p[0].trim().toInt(), p.getOrNull(1)?.trim()?.toInt() ?: 0)
} catch (_: Exception) { null }

fun hm(ms: Long, zone: ZoneId = ZoneId.systemDefault()): String =
    Instant.ofEpochMilli(ms).atZone(zone).toLocalTime().let {
        String.format("%02d:%02d", it.hour, it.minute)
    }

val MONTHS_RU_GEN = listOf(
    "января","февраля","марта","апреля","мая","июня",
    "июля","августа","сентября","октября","ноября","декабря")

fun dayRu(d: LocalDate, today: LocalDate = LocalDate.now()): String {
    // The year is appended only when it differs from today's year.
    val year = if (d.year != today.year) " ${d.year}" else ""
    return "${d.dayOfMonth} ${MONTHS_RU_GEN[d.monthValue - 1]}$year"
}
fun dayRu(ms: Long, zone: ZoneId = ZoneId.systemDefault()): String =
    dayRu(Instant.ofEpochMilli(ms).atZone(zone).toLocalDate())

/** ISO-дата дня. */
fun asstDay(ms: Long, zone: ZoneId = ZoneId.systemDefault()): String =
    Instant.ofEpochMilli(ms).atZone(zone).toLocalDate().toString()

/** 1=пн…7=вс → короткое название дня; вне диапазона — «?». */
fun dowShort(iso: Int): String =
    listOf("пн","вт","ср","чт","пт","сб","вс").getOrNull(iso - 1) ?: "?"

/** минут → «45 мин» / «2 ч 10 мин». */
fun humanMinutes(min: Int): String =
    if (min % 60 == 0 && min >= 60) "${min / 60} ч"
    else if (min > 60) "${min / 60} ч ${min % 60} мин" else "$min мин"
/**
 * Whole finite values drop the fraction, so 2.0 gives "2". Other values use a comma as the decimal
 * separator, so 1.5 gives "1,5".
 */
fun num(v: Double): String = if (v == kotlin.math.floor(v) && !v.isInfinite())
    v.toLong().toString() else v.toString().replace('.', ',')

/** true, если время попадает в ночное окно из настроек (окно может переходить через полночь). */
fun inNightWindow(ms: Long, s: AsstSettings, zone: ZoneId = ZoneId.systemDefault()): Boolean {
    if (!s.nightOn) return false
    val f = parseHm(s.nightFrom) ?: return false
    val t = parseHm(s.nightTo) ?: return false
    val now = Instant.ofEpochMilli(ms).atZone(zone).toLocalTime()
    // When from is not after to, the window is [from, to). Otherwise it wraps midnight:
    // 22:00–07:00 matches 23:30 and 06:59 but not 07:00. Equal bounds match nothing.
    return if (f <= t) now >= f && now < t else now >= f || now < t
}
