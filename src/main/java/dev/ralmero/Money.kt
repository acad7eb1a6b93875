/*
 * Holds the money helpers: fixed category and month tables, conversion between kopecks and ruble
 * text, and calendar periods of a day, an ISO week or a month. A period is picked by a kind string
 * plus an anchor date: periodRange turns them into inclusive bounds, periodShift moves the anchor,
 * and periodTitle labels it. spentIn and upcoming read MoneyRepo.spends directly, so
 * MoneyRepo.ensure must have loaded data first for them to see anything.
 */
package dev.ralmero

import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

// ---- время и рубли ----

val MONTHS_RU_NOM = listOf("Январь", "Февраль", "Март", "Апрель", "Май",
    "Июнь", "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь")

/** Категории расхода: (ключ, эмодзи, название). */
val SPEND_CATS = listOf(
    Triple("food", "🍽", "Еда"),
    Triple("transport", "🚗", "Транспорт"),
    Triple("home", "🏠", "Дом"),
    Triple("health", "💊", "Здоровье"),
    Triple("sport", "🏋", "Спорт"),
    Triple("clothes", "👕", "Одежда"),
    Triple("fun", "🎬", "Развлечения"),
    Triple("connect", "📱", "Связь"),
    Triple("gifts", "🎁", "Подарки"),
    Triple("pets", "🐈", "Питомцы"),
    Triple("work", "💼", "Дело"),
    Triple("loan", "🧾", "Кредиты"),
    Triple("other", "💸", "Прочее"),
)

/**
 * Unknown keys fall back to the same emoji and title as the "other" category, so a stored key that
 * is no longer listed still renders.
 */
fun catEmoji(key: String): String = SPEND_CATS.find { it.first == key }?.second ?: "💸"
fun catTitle(key: String): String = SPEND_CATS.find { it.first == key }?.third ?: "Прочее"

/** Копейки → "1 234,56 ₽" (или без копеек, если их нет). */
fun rub(kop: Long): String {
    // Division and remainder truncate toward zero, so for negative input both parts are negative;
    // only abs values are printed, and the sign is added once as "−".
    val rub = kop / 100
    val cents = (kop % 100).toInt()
    val sb = StringBuilder()
    val s = kotlin.math.abs(rub).toString()
    for ((i, ch) in s.withIndex()) {
        // Inserts a space before each group of three digits counted from the right: "1234" gets a
        // space before index 1, giving "1 234,56 ₽" for 123456.
        if (i > 0 && (s.length - i) % 3 == 0) sb.append(' ')
        sb.append(ch)
    }
    val body = (if (kop < 0) "−" else "") + sb.toString() +
        (if (cents != 0) ",%02d".format(kotlin.math.abs(cents)) else "")
    return "$body ₽"
}

/** "1 234,56" / "10000" / "10.50" → копейки, или null. */
fun parseKop(text: String): Long? {
    // Spaces and the ₽ sign are dropped and '.' becomes ',', so "10.50" and "10,50" both give
    // 1050.
    val s = text.trim().replace(" ", "").replace('.', ',').replace("₽", "")
    if (s.isBlank()) return null
    val parts = s.split(',')
    if (parts.size > 2) return null
    val rub = parts[0].toLongOrNull() ?: return null
    // A short fraction is padded and a long one cut to two digits: "1,5" → 150 and "1,567" → 156;
    // "10," gives 0 kopecks.
    val cents = if (parts.size == 1) 0L else parts[1].padEnd(2, '0').take(2).toLongOrNull() ?: return null
    // The sign is read from the text rather than from rub, so "-0,50" still gives -50 even though
    // "-0" parses to 0.
    return rub * 100 + if (s.startsWith('-')) -cents else cents
}

const val PER_DAY = "day"
const val PER_WEEK = "week"
const val PER_MONTH = "month"
const val MONEY_SCHEMA = 1

/**
 * Any kind other than day or week, including an unknown one, is treated as a month. Both bounds
 * are inclusive.
 */
fun periodRange(kind: String, anchor: LocalDate): Pair<LocalDate, LocalDate> = when (kind) {
    PER_DAY -> anchor to anchor
    PER_WEEK -> {
        // dayOfWeek is ISO, Monday = 1, so a Wednesday (3) steps back 2 days to Monday and the
        // week ends on the following Sunday.
        val mon = anchor.minusDays((anchor.dayOfWeek.value - 1).toLong())
        mon to mon.plusDays(6)
    }
    else -> {
        val ym = YearMonth.from(anchor)
        ym.atDay(1) to ym.atEndOfMonth()
    }
}

/**
 * plusMonths clamps to the last valid day, so the 31st shifted one month into a 30-day month lands
 * on the 30th.
 */
fun periodShift(kind: String, anchor: LocalDate, step: Long): LocalDate = when (kind) {
    PER_DAY -> anchor.plusDays(step)
    PER_WEEK -> anchor.plusWeeks(step)
    else -> anchor.plusMonths(step)
}

fun periodTitle(kind: String, anchor: LocalDate, today: LocalDate = LocalDate.now()): String {
    val (from, to) = periodRange(kind, anchor)
    return when (kind) {
        // today is a parameter so the "today" and "yesterday" labels can be computed against a
        // chosen date.
        PER_DAY -> when (anchor) {
            today -> "сегодня, ${dayRu(anchor, today)}"
            today.minusDays(1) -> "вчера, ${dayRu(anchor, today)}"
            else -> dayRu(anchor, today)
        }
        // A week inside one month shows only the start day number before the dash; a week that
        // crosses months shows both ends in full.
        PER_WEEK -> if (from.month == to.month) "${from.dayOfMonth}–${dayRu(to, today)}"
                    else "${dayRu(from, today)} – ${dayRu(to, today)}"
        else -> (MONTHS_RU_NOM[anchor.monthValue - 1] +
            if (anchor.year != today.year) " ${anchor.year}" else "")
    }
}

/** Траты за интервал (плановые не считаем). */
fun spentIn(from: LocalDate, to: LocalDate, zone: ZoneId = ZoneId.systemDefault()): List<Spend> =
    MoneyRepo.spends.filter { it.active && !it.plan && it.day(zone) in from..to }

/** Предстоящие плановые в ближайшие [days] дней (вкл. просроченные). */
fun upcoming(days: Long = 30, zone: ZoneId = ZoneId.systemDefault()): List<Spend> {
    val today = LocalDate.now(zone)
    // There is no lower bound on the date, so overdue planned entries are included; sorting by the
    // at timestamp puts the oldest first.
    return MoneyRepo.spends
        .filter { it.active && it.plan && it.day(zone) <= today.plusDays(days) }
        .sortedBy { it.at }
}
