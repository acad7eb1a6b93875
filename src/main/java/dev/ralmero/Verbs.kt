/*
 * Turns a raw command string into a Cmd. parse normalizes the text with Norm.normalize and takes
 * the first VerbSpec in TABLE whose words occur in it. It then tries, in a fixed order, diary,
 * delete, edit, show, plan and finally a single reminder. Regex helpers pull out the level, times,
 * durations and dates, and atOn/atToday turn a date and time into epoch milliseconds in a zone,
 * which defaults to the system zone. TABLE also feeds promptLines and the Unknown hint, so
 * matching and help text come from the same specs.
 */
package dev.ralmero

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * Глагольная таблица — единый источник для подсказок ввода и LLM-промпта.
 * Матчинг тоже отсюда (что видно пользователю, то понимается). Неизвестный глагол = Unknown с подсказкой.
 */
object Verbs {
    const val V_REMIND = "remind"
    const val V_EDIT = "edit"
    const val V_DEL = "delete"
    const val V_PLAN = "plan"
    const val V_DIARY = "diary"
    const val V_SHOW = "show"
    const val SCR_TASKS = "tasks"
    const val SCR_DAY = "day"
    const val SCR_DIARY = "diary"
    const val SCR_MODES = "modes"
    const val SCR_SETTINGS = "settings"

    /**
     * Order matters, because verbOf returns the first spec with any word contained in the string,
     * so an earlier entry wins when several match.
     */
    val TABLE: List<VerbSpec> = listOf(
        VerbSpec(V_REMIND, "", "напомни в 15:00 позвонить в банк",
            listOf("", "", "", "", ""), SCR_TASKS),
        VerbSpec(V_EDIT, "Поправить последнее", "измени время на 17:00 · статус красный · измени текст на позвонить маме",
            listOf("", "", "", "", ""), SCR_TASKS),
        VerbSpec(V_DEL, "Удалить последнее", "", listOf("", "", "", ""), SCR_TASKS),
        VerbSpec(V_PLAN, "Выставить распорядок", "с 11 до 13 Вкусная, в 15 зал до 16",
            listOf("", "", "", "", ""), SCR_DAY),
        VerbSpec(V_DIARY, "Записать в дневник", "запиши: сегодня тяжело шло", listOf("", "", ""), SCR_DIARY),
        VerbSpec(V_SHOW, "Показать экран", "покажи режимы", listOf("", "", "", ""), SCR_DAY),
    )

    /** Строки для LLM-промпта — из той же таблицы, что матчинг. */
    fun promptLines(): String = TABLE.joinToString("\n") { "- ${it.title}${it.sample}" }

    // Уровень по словам заголовка: будильник, зелёный, иначе жёлтый.
    private val WAKE = listOf("", "", "", "", "", "")
    private val IDLE = listOf("", "", "", "", "")
    /**
     * WAKE is checked before IDLE, so a title that hits both gets "alarm", and a title that hits
     * neither gets "yellow"; parse uses this only when no level was said.
     */
    fun levelFor(title: String): String {
        val t = title.lowercase()
        return when {
            WAKE.any(t::contains) -> "alarm"
            IDLE.any(t::contains) -> "green"
            else -> "yellow"
        }
    }

    private const val COLOR = ""
    private const val WB = ""
    private const val WE = ""

    // Уровень по началу сказанного цвета.
    private fun colorLevel(w: String): String = when {
        // Only the start of the captured word is tested, in this order, and anything unmatched
        // becomes "green".
        w.startsWith("") -> "alarm"
        w.startsWith("") -> "red"
        w.startsWith("") || w.startsWith("") || w.startsWith("") -> "yellow"
        else -> "green"
    }

    private val RE_LVL_STATUS = Regex("")
    private val RE_LVL_STATUS2 = Regex("")
    private val RE_LVL_NA = Regex("")
    private val RE_LVL_LOW = Regex("")
    private val RE_LVL_HIGH = Regex("")
    private val RE_EDIT_TEXT = Regex("")

    private val RE_TIME = Regex("")
    private val RE_UNTIL = Regex("")
    private val RE_DUR_MIN = Regex("")
    private val RE_DUR_HOUR = Regex("")
    /**
     * titleOf applies this with matches(), so a whole word must equal one alternative to be
     * trimmed.
     */
    private val RE_STOP = Regex("(в|с|до|к|на|и|а|потом|затем|сегодня|завтра|слушай)")
    private val RE_DATE = Regex("")
    private val RE_DATE_TO = Regex("")

    // Время по умолчанию, когда сказана только дата.
    val DEFAULT_TIME: LocalTime = LocalTime.of(9, 0)

    /** Пара (уровень, текст без найденного слова уровня). null — уровень не сказан. */
    fun levelIn(s: String): Pair<String?, String> {
        // The three status patterns are tried in order and stop at the first hit, whose group 1
        // goes through colorLevel; only when none hit are RE_LVL_LOW and then RE_LVL_HIGH tried.
        // Exactly one match is cut from rest, so a second level word stays in the text.
        var rest = s
        val lvl = listOf(RE_LVL_STATUS, RE_LVL_STATUS2, RE_LVL_NA).firstNotNullOfOrNull { re ->
            re.find(rest)?.let { rest = rest.removeRange(it.range); colorLevel(it.groupValues[1]) }
        } ?: RE_LVL_LOW.find(rest)?.let { rest = rest.removeRange(it.range); "green" }
          ?: RE_LVL_HIGH.find(rest)?.let { rest = rest.removeRange(it.range); "red" }
        return lvl to rest
    }

    fun timesIn(normalized: String): List<LocalTime> =
        RE_TIME.findAll(normalized).mapNotNull {
            // Group 1 is the hour and group 2 the minute; an out-of-range value such as 25:00
            // makes LocalTime.of throw, and that match is dropped rather than failing the parse.
            runCatching { LocalTime.of(it.groupValues[1].toInt(), it.groupValues[2].toInt()) }.getOrNull()
        }.toList()

    fun durationIn(normalized: String): Int? {
        // Minutes are checked before hours; the hour form accepts a decimal comma, so "1,5"
        // becomes 1.5 × 60 = 90, and toInt truncates any fraction.
        RE_DUR_MIN.find(normalized)?.let { return it.groupValues[1].toIntOrNull() }
        RE_DUR_HOUR.find(normalized)?.let {
            return it.groupValues[1].replace(',', '.').toDoubleOrNull()?.let { h -> (h * 60).toInt() }
        }
        return null
    }

    /** Ближайшее наступающее "HH:MM": сегодня, либо завтра если уже прошло. */
    fun atToday(t: LocalTime, now: Long, zone: ZoneId = ZoneId.systemDefault()): Long {
        // Uses the zone's current date, not the date of now, and a moment equal to now counts as
        // passed. Example: t=09:00 with now at 10:00 gives tomorrow 09:00.
        val today = LocalDate.now(zone).atTime(t).atZone(zone).toInstant().toEpochMilli()
        return if (today > now) today else atOn(LocalDate.now(zone).plusDays(1), t, zone)
    }

    fun dateToIn(normalized: String): LocalDate? = RE_DATE_TO.find(normalized)?.let {
        // Groups 1–3 are read as year, month and day; an impossible date such as day 30 of month 2
        // yields null instead of an exception.
        runCatching { LocalDate.of(it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3].toInt()) }.getOrNull()
    }

    fun dateIn(normalized: String): LocalDate? = RE_DATE.find(normalized)?.let {
        runCatching { LocalDate.of(it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3].toInt()) }.getOrNull()
    }

    fun atOn(d: LocalDate, t: LocalTime, zone: ZoneId = ZoneId.systemDefault()): Long =
        d.atTime(t).atZone(zone).toInstant().toEpochMilli()

    /** Новое время после правки: при keepTimeOfDay — новая дата и прежнее время суток. */
    fun applyEdit(oldAt: Long?, cmd: Cmd.EditLast, zone: ZoneId = ZoneId.systemDefault()): Long? {
        // With no new time the old value is kept, even if it is null. With keepTimeOfDay and an
        // old value, the day comes from the new time and the hour from the old one: an old 14:30
        // moved to a date stamped 09:00 becomes that date at 14:30.
        val at = cmd.at ?: return oldAt
        if (!cmd.keepTimeOfDay || oldAt == null) return at
        val day = Instant.ofEpochMilli(at).atZone(zone).toLocalDate()
        val tod = Instant.ofEpochMilli(oldAt).atZone(zone).toLocalTime()
        return atOn(day, tod, zone)
    }

    // --- каталог команд: единый источник парсера и справки ---

    private fun verbOf(s: String): VerbSpec? = TABLE.firstOrNull { spec -> spec.words.any { s.contains(it) } }

    private fun stripVerb(s: String, spec: VerbSpec): String {
        var out = s
        // Every occurrence of every verb word becomes a space, so the remaining tokens stay
        // separated for the later regexes.
        for (w in spec.words) out = out.replace(w, " ")
        return out
    }

    fun titleOf(s: String): String {
        // Date ranges are removed before single dates, and until-times before plain times, so the
        // longer patterns go first. Stop words are trimmed only at the edges, and the first letter
        // is uppercased.
        var t = RE_DATE_TO.replace(s, " ")
        t = RE_DATE.replace(t, " ")
        t = RE_UNTIL.replace(t, " ")
        t = RE_TIME.replace(t, " ")
        t = RE_DUR_MIN.replace(t, " ")
        t = RE_DUR_HOUR.replace(t, " ")
        t = t.replace(Regex(""), " ")
        val words = t.split(Regex("")).filter { it.isNotBlank() }.toMutableList()
        while (words.isNotEmpty() && words.first().matches(RE_STOP)) words.removeAt(0)
        while (words.isNotEmpty() && words.last().matches(RE_STOP)) words.removeAt(words.size - 1)
        return words.joinToString(" ").trim().replaceFirstChar { c -> c.uppercase() }
    }

    fun parse(raw: String, now: Long = System.currentTimeMillis(), diaryOn: Boolean = false): Cmd {
        // Разбор идёт по нормализованной строке.
        val s = Norm.normalize(raw, now)
        // A blank string after normalization points to the day screen.
        if (s.isBlank()) return Cmd.Unknown(raw, "Пустая строка.", SCR_DAY)
        val verb = verbOf(s)
        // Times are counted once on the whole string; their count decides between plan and
        // reminder below.
        val times = timesIn(s)

        if (verb?.id == V_DIARY) {
            // Diary is handled first, and when it is off the hint points to settings; an empty
            // body falls back to the raw text.
            if (!diaryOn) return Cmd.Unknown(raw, "Дневник выключен. Включается тумблером в настройках.", SCR_SETTINGS)
            val body = stripVerb(s, verb).trim()
            return Cmd.Diary(body.ifBlank { raw.trim() })
        }
        // The rest of the string is ignored.
        if (verb?.id == V_DEL) return Cmd.DeleteLast
        if (verb?.id == V_EDIT) {
            val body = stripVerb(s, verb)
            // Правка текста проверяется до общей правки полей.
            RE_EDIT_TEXT.find(body)?.let { m ->
                val txt = m.groupValues[1].trim()
                // A text edit returns at once with no time or level; a blank capture falls through
                // to the field edit.
                if (txt.isNotBlank()) return Cmd.EditLast(null, null, txt.replaceFirstChar { c -> c.uppercase() })
            }
            val (lvl, rest) = levelIn(body)
            val t = timesIn(rest).firstOrNull()
            val d = dateIn(rest)
            // Без единого поля — не понял, чем править.
            if (lvl == null && t == null && d == null)
                return Cmd.Unknown(raw, "Не понял, что поправить. Можно время, дату, статус или текст.", SCR_TASKS)
            val at = when {
                d != null && t != null -> atOn(d, t)                            // дата и время → как сказано
                d != null -> atOn(d, DEFAULT_TIME)                              // только дата → DEFAULT_TIME
                t != null -> atToday(t, now)                                    // только время → наступающий HH:MM
                else -> null
            }
            // Дата без явного времени = другой день, тот же час.
            return Cmd.EditLast(at, lvl, null, d != null && t == null)
        }
        if (verb?.id == V_SHOW) {
            val body = stripVerb(s, verb)
            // The first contained word picks the screen, and when nothing matches the day screen
            // opens.
            return Cmd.Open(when {
                body.contains("") -> SCR_MODES
                body.contains("") -> SCR_TASKS
                body.contains("") -> SCR_DIARY
                body.contains("") -> SCR_SETTINGS
                else -> SCR_DAY
            })
        }
        // порядок дня: два и больше времени на строке (или глагол плана)
        if (verb?.id == V_PLAN || times.size > 1) return Cmd.MakePlan(s)

        // одиночное напоминание: глагол, одно время, или дата без времени (DEFAULT_TIME)
        val dated = dateIn(s) != null
        // Reached only when plan did not match, so at most one time is present; note is the text
        // without the verb and the level word.
        if (verb?.id == V_REMIND || times.size == 1 || dated) {
            val (said, note) = levelIn(if (verb != null) stripVerb(s, verb) else s)
            val start = times.firstOrNull()
            val date = dateIn(s)
            // Precedence: a date with the start time or DEFAULT_TIME, otherwise the upcoming start
            // time, otherwise null.
            val at = date?.let { atOn(it, start ?: DEFAULT_TIME) } ?: start?.let { atToday(it, now) }

            // интервал: до HH:MM, либо длительность (минуты/часы) от старта
            val untilMatch = RE_UNTIL.find(note)
            val end = untilMatch?.let {
                runCatching {
                    LocalTime.of(it.groupValues[1].toInt(), it.groupValues[2].toInt())
                }.getOrNull()
            }
            val until = when {
                end != null && at != null ->
                    (if (date != null) atOn(date, end) else atToday(end, at)).takeIf { it > at }
                // The duration is added in minutes: a start of 15:00 with 90 minutes ends at
                // 16:30.
                at != null -> durationIn(note)?.let { at + it * 60_000L }
                else -> null
            }
            val title = titleOf(note)
            // Nothing left to name the task means an Unknown.
            if (title.isBlank()) return Cmd.Unknown(raw, "Не понял, что напомнить.", SCR_TASKS)
            // Конечная дата не раньше начальной = ежедневный повтор до неё.
            val dateTo = dateToIn(s)
            // A repeat needs both a start date and an end date, with the end not before the start;
            // it steps by one day.
            val repeat = if (date != null && dateTo != null && !dateTo.isBefore(date))
                Repeat("days", 1, emptySet(), dateTo.toString()) else null
            // A repeat whose first time has already passed asks repeat.next for a later one, and
            // keeps at when that returns null.
            val firstAt = if (repeat != null && at != null && at <= now)
                repeat.next(at, now) ?: at else at
            // A spoken level wins; otherwise levelFor guesses one from the title.
            return Cmd.AddTask(title, firstAt, until, said ?: levelFor(title), repeat)
        }

        // The hint lists every spec title in lowercase and opens the matched verb's screen, or the
        // day screen.
        return Cmd.Unknown(raw, "Не умею. Пока умею: ${TABLE.joinToString(", ") { it.title.lowercase() }}.", verb?.screen ?: SCR_DAY)
    }
}
