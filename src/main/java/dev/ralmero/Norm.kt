package dev.ralmero

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Нормализация заметки.
 *
 * Приводит время, длительности и даты в тексте заметки к единому виду:
 *   время         ЧЧ:ММ ("час дня" -> "13:00")
 *   длительность  "на N мин" / "на N ч"
 *   дата          метка ~ДАТА<ггггммдд>, конец диапазона дат — ~ПОДАТА<ггггммдд>
 */
object Norm {

    // Границы начала и конца слова
    private const val WB = "(?<![\\p{L}\\p{N}_])"
    private const val WE = "(?![\\p{L}\\p{N}_])"

    // слова-числительные
    private val NUM: List<Pair<String, Int>> = listOf(
        "часу" to 1, "часа" to 1, "час" to 1, "одного" to 1,
        "двух" to 2, "две" to 2, "два" to 2,
        "трёх" to 3, "трех" to 3, "три" to 3,
        "четырёх" to 4, "четырех" to 4, "четыре" to 4,
        "пяти" to 5, "пять" to 5,
        "шести" to 6, "шесть" to 6,
        "семи" to 7, "семь" to 7,
        "восьми" to 8, "восемь" to 8,
        "девяти" to 9, "девять" to 9,
        "десяти" to 10, "десять" to 10,
        "одиннадцати" to 11, "одиннадцать" to 11,
        "двенадцати" to 12, "двенадцать" to 12
    )

    // Порядковые числительные для формы "пол второго"
    private val ORD: List<Pair<String, Int>> = listOf(
        "первого" to 1, "второго" to 2, "третьего" to 3,
        "четвёртого" to 4, "четвертого" to 4, "пятого" to 5,
        "шестого" to 6, "седьмого" to 7, "восьмого" to 8,
        "девятого" to 9, "десятого" to 10, "одиннадцатого" to 11,
        "двенадцатого" to 12
    )

    private val NUM_MAP = NUM.toMap()
    private val ORD_MAP = ORD.toMap()

    private val NUM_ALT = NUM.joinToString("|") { it.first }
    private val ORD_ALT = ORD.joinToString("|") { it.first }

    // --- регулярки времени и своя логика разбора ---

    private val R_POLTORA   = Regex("${WB}на\\s+полтора\\s+часа${WE}")
    private val R_POLCHASA  = Regex("${WB}(?:на\\s+)?полчаса${WE}")
    /**
     * The last alternative takes a bare "час" at the very end of the note as one hour, unless a
     * preposition stands before it ("в час" is 13:00); \s* absorbs the trailing pad space.
     */
    private val R_CHASOK    = Regex("${WB}часок${WE}|${WB}на\\s+час${WE}|${WB}(?<!\\s(?:в|до|с|к)\\s)час\\s*$")
    private val R_MIN       = Regex("${WB}(?:на\\s+)?(\\d+)\\s*мин(?:ут[аы]?)?${WE}")
    private val R_HOURS     = Regex("${WB}(?:на\\s+)?(\\d+)\\s*час(?:а|ов)${WE}")

    // Пол шестого = 17:30, пол второго = 13:30, полтретьего = 14:30
    private val R_POL       = Regex("${WB}пол\\s?($ORD_ALT)${WE}")
    private val R_POLOVINA  = Regex("${WB}половин[аы]\\s+($ORD_ALT)${WE}")

    // в/до/с/к + числительное словами: в семь утра, до двух, в два часа дня
    private val R_WORD = Regex(
        "${WB}(в |до |с |к )?($NUM_ALT)${WE}(?:\\s+час(?:а|ов)?${WE})?\\s*(утра|дня|вечера|ночи)?"
    )

    // 12 30 / 12.30
    private val R_DOTTED = Regex("${WB}(\\d{1,2})[ .](\\d{2})${WE}(?!\\d)")
    // 14-19 / 10-12 — диапазон часов
    private val R_RANGE = Regex("${WB}(\\d{1,2})\\s*[-–—]\\s*(\\d{1,2})${WE}(?![:\\d])")
    // в 12 / до 18 / к 9 / с 14 / в 7 утра
    private val R_BARE = Regex("${WB}(в|до|с|к)\\s+(\\d{1,2})${WE}(?![:\\d])(?:\\s+(утра|дня|вечера|ночи)${WE})?")

    // 7:30 вечера и тд
    private val R_HINTED = Regex(
        "${WB}(\\d{1,2}):(\\d{2})\\s*(утра|дня|вечера|ночи)${WE}"
    )

    // Метка длительности — ~Д<минуты>
    private val R_DUR    = Regex("~Д(\\d+)")

    private val R_SPACES = Regex("\\s+")

    private val R_CHEREZ_NUM   = Regex(
        "${WB}через\\s+(\\d{1,3})\\s*(мин(?:ут[аыу]?)?|час(?:а|ов)?)${WE}"
    )
    private val R_CHEREZ_WORD = Regex(
        "${WB}через\\s+($NUM_ALT)\\s+час(?:а|ов)?$WE"
    )
    private val R_CHEREZ_POLTORA = Regex("${WB}через\\s+полтора\\s+часа${WE}")
    private val R_CHEREZ_POL     = Regex("${WB}через\\s+пол\\s?часа${WE}")
    private val R_CHEREZ_CHAS    = Regex("${WB}через\\s+час(?:ок)?$WE")

    // --- даты ---
    private val MON: List<Pair<String, Int>> = listOf(
        "январ" to 1, "феврал" to 2, "март" to 3, "апрел" to 4,
        "ма[йя]" to 5, "июн" to 6, "июл" to 7, "август" to 8,
        "сентябр" to 9, "октябр" to 10, "ноябр" to 11, "декабр" to 12
    )
    private val DAYW = listOf(
        "перв" to 1, "втор" to 2, "трет" to 3, "четвёрт" to 4,
        "четверт" to 4, "пят" to 5, "шест" to 6, "седьм" to 7,
        "восьм" to 8, "девят" to 9, "десят" to 10, "одиннадцат" to 11,
        "двенадцат" to 12
    )
    private val MON_ALT = MON.joinToString("|") { it.first + "\\p{L}*" }
    private val DAYW_ALT = DAYW.joinToString("|") { it.first + "\\p{L}*" }

    private val R_DATE_NUM  = Regex("${WB}(?:на\\s+)?(\\d{1,2})\\s+($MON_ALT)$WE")
    private val R_DATE_WORD = Regex("${WB}(?:на\\s+)?($DAYW_ALT)\\s+($MON_ALT)$WE")
    // диапазоны дат: с 15 по 20 марта / с 20 марта по 5 апреля
    private val DAY_ANY = "\\d{1,2}|" + DAYW_ALT
    private val R_RANGE_1MON = Regex("${WB}с\\s+($DAY_ANY)\\s+по\\s+($DAY_ANY)\\s+($MON_ALT)$WE")
    private val R_RANGE_2MON = Regex("${WB}с\\s+($DAY_ANY)\\s+($MON_ALT)\\s+по\\s+($DAY_ANY)\\s+($MON_ALT)$WE")
    // относительные
    private val R_D_POSLE    = Regex("${WB}послезавтра$WE")
    private val R_D_ZAVTRA   = Regex("${WB}завтра$WE")
    private val R_D_SEGODNYA = Regex("${WB}сегодня$WE")

    // Без подсказки часы 1..7 считаются дневными/вечерними (+12)
    private fun daytime(h: Int, hint: String? = null): Int {
        var v = h
        if (hint == "утра" || hint == "ночи") return v
        if (hint == "вечера") { if (v < 12) v += 12; return v }
        if (v in 1..7) v += 12
        return v
    }

    private fun hhmm(h: Int, m: Int) = "%02d:%02d".format(h, m)

    fun normalize(t: String, nowMs: Long = System.currentTimeMillis()): String {
        var s = t.lowercase()
        // Padding gives the first and last word a neighbour for the boundary lookarounds. A
        // newline becomes " , " so separate lines never fuse into one phrase. The last line strips
        // the padding and any edge commas again.
        s = " " + s.replace("\n", " , ") + " "

        // Сначала "через N ..." — иначе его числа разобрали бы правила ниже
        s = cherez(s, nowMs)
        // Даты
        s = date(s, nowMs)
        // Durations are handled before the time rules because "час" is also the numeral 1 in NUM,
        // so R_WORD would turn "на час" into "на 13:00". Each mark glues its digits to a letter
        // ("~Д90"), and WB then hides those digits from every later digit pattern; the ~ДАТА marks
        // rely on the same effect.
        s = R_POLTORA.replace(s, " ~Д90 ")
        s = R_POLCHASA.replace(s, " ~Д30 ")
        s = R_CHASOK.replace(s, " ~Д60 ")
        s = R_MIN.replace(s) { " ~Д${it.groupValues[1]} " }
        s = R_HOURS.replace(s) { " ~Д${it.groupValues[1].toInt() * 60} " }

        // Время дальше: пол <порядковое> = <порядковое> минус 1, :30
        // Пол шестого = 17:30, пол второго = 13:30, пол первого = 12:30.
        val pol: (MatchResult) -> String = {
            val n = ORD_MAP.getValue(it.groupValues[1])
            val hour = if (n == 1) 12 else (n - 1)
            " ${hhmm(daytime(hour), 30)} "
        }
        // "пол девятого" gives hour 8, outside 1..7, so it stays 08:30.
        s = R_POL.replace(s, pol)
        s = R_POLOVINA.replace(s, pol)
        // Group 1 keeps the preposition with its space, so "до двух" becomes "до 14:00".
        s = R_WORD.replace(s) { val h = daytime(NUM_MAP.getValue(it.groupValues[2]), it.groupValues[3].ifBlank { null }); "${it.groupValues[1]}${hhmm(h,0)} " }
        // This runs before R_RANGE, R_BARE and R_HINTED. The inserted colon makes their (?![:\d])
        // reject "в 12 30", and lets R_HINTED read "7.30 вечера" as 19:30. No day or evening shift
        // is applied here.
        s = R_DOTTED.replace(s) { "${it.groupValues[1]}:${it.groupValues[2]}" }
        // "2-5" becomes " с 14:00 до 17:00 ". The colons in the output keep R_BARE from matching
        // the new "с 14" and "до 17".
        s = R_RANGE.replace(s) { " с ${hhmm(daytime(it.groupValues[1].toInt()), 0)} до ${hhmm(daytime(it.groupValues[2].toInt()), 0)} " }
        s = R_BARE.replace(s) { val h = daytime(it.groupValues[2].toInt(), it.groupValues[3].ifBlank { null }); "${it.groupValues[1]} ${hhmm(h,0)}" }
        s = R_HINTED.replace(s) { hhmm(daytime(it.groupValues[1].toInt(), it.groupValues[3]), it.groupValues[2].toInt()) }
        s = R_DUR.replace(s) {
            val m = it.groupValues[1].toInt()
            // Under an hour, or not a whole or half hour, stays in minutes; whole hours print as an
            // integer, half hours in Double form: 45 gives "на 45 мин", 100 gives "на 100 мин",
            // 120 gives "на 2 ч", 90 gives "на 1.5 ч".
            if (m < 60 || m % 30 != 0) "на $m мин" else "на ${if (m % 60 == 0) (m / 60).toString() else (m / 60.0).toString()} ч"
        }
        return R_SPACES.replace(s, " ").trim(' ', ',')
    }

    // --- разбор дат ---

    private fun date(src: String, nowMs: Long): String {
        // "Today" is taken in the system default time zone, so the same nowMs can yield a
        // different date under another zone.
        val today = Instant.ofEpochMilli(nowMs).atZone(ZoneId.systemDefault()).toLocalDate()
        var s = src
        // диапазон с разными месяцами
        s = R_RANGE_2MON.replace(s) { mr ->
            val g = mr.groupValues
            val a = dayOfEarly(g[1]); val am = monthOfEarly(g[2]); val b2 = dayOfEarly(g[3]); val bm = monthOfEarly(g[4])
            val r = if (a != null && am != null && b2 != null && bm != null) rangeOf(today, a, am, b2, bm) else null
            if (r == null) mr.value
            else dateMark(r.first).trimEnd() + dateMarkTo(r.second)
        }
        // диапазон с одним месяцем: с 15 по 20 марта -> ~ДАТА<начало> ~ПОДАТА<конец>
        s = R_RANGE_1MON.replace(s) { mr ->
            val g = mr.groupValues
            val a = dayOfEarly(g[1]); val b = dayOfEarly(g[2]); val mo = monthOfEarly(g[3])
            val r = if (a != null && b != null && mo != null) rangeOf(today, a, mo, b, mo) else null
            if (r == null) mr.value
            else dateMark(r.first).trimEnd() + dateMarkTo(r.second)
        }
        // "послезавтра" заменяем до "завтра"
        s = R_D_POSLE.replace(s) { dateMark(today.plusDays(2)) }
        s = R_D_ZAVTRA.replace(s) { dateMark(today.plusDays(1)) }
        s = R_D_SEGODNYA.replace(s) { dateMark(today) }
        s = R_DATE_NUM.replace(s) { val d = it.groupValues[1].toIntOrNull(); val mo = monthOf(it.groupValues[2]); if (d != null && mo != null) byDayMonth(today, d, mo) else it.value }
        s = R_DATE_WORD.replace(s) { val d = dayOf(it.groupValues[1]); val mo = monthOf(it.groupValues[2]); if (d != null && mo != null) byDayMonth(today, d, mo) else it.value }
        return s
    }
    private fun dateMark(d: LocalDate) =
        " ~ДАТА%04d%02d%02d ".format(d.year, d.monthValue, d.dayOfMonth)

    private fun dateMarkTo(d: LocalDate) =
        " ~ПОДАТА%04d%02d%02d ".format(d.year, d.monthValue, d.dayOfMonth)

    /**
     * This uses a regex rather than startsWith because "ма[йя]" is a pattern, not a literal
     * prefix.
     */
    private fun monthOfEarly(w: String): Int? = MON.firstOrNull { Regex("^"+it.first).containsMatchIn(w) }?.second
    private fun dayOfEarly(w: String): Int? {
        // Numerals pass straight through, since DAY_ANY admits digits as well as words.
        w.toIntOrNull()?.let { return it }
        val dw = DAYW.firstOrNull { w.startsWith(it.first) } ?: return null
        return dw.second
    }
    private fun dateOf(today: LocalDate, day: Int, month: Int): LocalDate? {
        var d = try { LocalDate.of(today.year, month, day) } catch (e: Exception) { return null }
        if (d.isBefore(today)) d = d.plusYears(1)
        return d
    }

    /**
     * With today at 10 June, "с 20 декабря по 5 января" moves only the end into next year. "с 1 по
     * 5 марта" has already ended, so both ends move. A range ending today stays.
     */
    private fun rangeOf(today: LocalDate, d1: Int, m1: Int, d2: Int, m2: Int): Pair<LocalDate, LocalDate>? {
        var a = try { LocalDate.of(today.year, m1, d1) } catch (e: Exception) { return null }
        var b = try { LocalDate.of(today.year, m2, d2) } catch (e: Exception) { return null }
        if (b.isBefore(a)) b = b.plusYears(1)
        if (b.isBefore(today)) { a = a.plusYears(1); b = b.plusYears(1) }
        return a to b
    }
    private fun monthOf(w: String): Int? = MON.firstOrNull { Regex("^"+it.first).containsMatchIn(w) }?.second
    private fun dayOf(w: String): Int? = DAYW.firstOrNull { w.startsWith(it.first) }?.second

    private fun byDayMonth(today: LocalDate, day: Int, month: Int): String {
        // An impossible day and month pair replaces the whole match with a blank, dropping the
        // phrase. A date before today moves to next year; today itself stays.
        var d = try { LocalDate.of(today.year, month, day) } catch (e: Exception) { return " " }
        if (d.isBefore(today)) d = d.plusYears(1)
        return dateMark(d)
    }

    // "через N минут/часов", "через полчаса", "через час" -> " в HH:MM " от текущего времени
    private fun cherez(src: String, nowMs: Long): String {
        // Seconds are dropped. LocalTime wraps at midnight, so 23:50 plus 30 minutes gives 00:20
        // with no date change.
        val now = Instant.ofEpochMilli(nowMs).atZone(ZoneId.systemDefault()).toLocalTime().withSecond(0).withNano(0)
        // The colon in the output keeps the time rules in normalize from reading these digits
        // again.
        fun at(min: Int): String { val t = now.plusMinutes(min.toLong()); return " в ${hhmm(t.hour, t.minute)} " }
        var s = src
        s = R_CHEREZ_POLTORA.replace(s) { at(90) }
        s = R_CHEREZ_POL.replace(s) { at(30) }
        s = R_CHEREZ_WORD.replace(s) { at(NUM_MAP.getValue(it.groupValues[1]) * 60) }
        s = R_CHEREZ_NUM.replace(s) { val n = it.groupValues[1].toIntOrNull() ?: 0; at(if (it.groupValues[2].startsWith("мин")) n else n * 60) }
        s = R_CHEREZ_CHAS.replace(s) { at(60) }
        return s
    }
}
