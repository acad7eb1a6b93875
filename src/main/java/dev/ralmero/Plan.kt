package dev.ralmero

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONObject

/**
 * «День одной строкой» → расписание событий. Модель только разбирает текст,
 * проверку времени и создание задач делает код. Лучше меньше пунктов,
 * чем фантазия.
 */
object Plan {
    /** Сколько пунктов плана принимается за раз. */
    const val MAX_ITEMS = 12

    /** Предельная длина названия события. */
    private const val MAX_TITLE = 60

    /** Системная инструкция для разбора дня. */
    fun system(): String = """
Ты разбираешь текст человека в распорядок дня. Верни ТОЛЬКО JSON, без пояснений.

Формат:
{"events":[{"title":"Вкусная доставка","start":"11:00","end":"13:00"}]}

Правила:
- start и end — строго "ЧЧ:ММ", 24 часа. Время в тексте УЖЕ приведено к этому виду:
  бери его как есть, ничего не пересчитывай и не додумывай.
- end опускай, если конец не назван.
- title — короткое название события словами человека, без предлогов и без времени:
  2-5 слов, глагол и объект. «занимаюсь вкусной доставкой» → «Вкусная доставка».
- Если человек в одном блоке наговорил лишнего — сожми до главного, но НЕ выбрасывай
  цифры, имена, адреса и суммы: они и есть смысл дела. Лучше длиннее на два слова,
  чем без номера или без имени.
- Перерыв между блоками — тоже событие, если человек его назвал.
- НЕ выдумывай события, которых нет в тексте. Лучше меньше.

Что приложение умеет (для понимания, а не для вывода):
${Verbs.promptLines()}
""".trim()

    /** Разбор ответа модели. Любые помехи вокруг JSON («вот расписание:», ```json)
     *  режем по первой `{` и последней `}`. */
    fun parse(answer: String): List<PlanEvent> {
        val from = answer.indexOf('{')
        val to = answer.lastIndexOf('}')
        // If there is no `{`, or no `}` after it, there is nothing to parse.
        if (from < 0 || to <= from) return emptyList()
        return try {
            val arr = JSONObject(answer.substring(from, to + 1)).optJSONArray("events")
                ?: return emptyList()
            val out = mutableListOf<PlanEvent>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val title = o.optString("title").trim()
                val start = o.optString("start").trim()
                val end = if (o.isNull("end")) "" else o.optString("end").trim()
                if (title.isNotBlank() && start.isNotBlank()) {
                    out += PlanEvent(title.take(MAX_TITLE), start, end.ifBlank { null })
                }
            }
            out
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Проверка КОДОМ. Отбрасываем: мусорное время, конец не позже начала,
     * событие, которое уже закончилось, попадание в ночное окно настроек,
     * а также всё сверх [MAX_ITEMS].
     */
    fun validate(events: List<PlanEvent>, now: Long = System.currentTimeMillis(), s: AsstSettings = AsstRepo.settings): PlanResult {
        val ok = mutableListOf<PlanEvent>()
        val dropped = mutableListOf<String>()
        for (e in events) {
            val st = parseHm(e.start)
            if (st == null) { dropped += "${e.title} — не понял время «${e.start}»"; continue }
            val en = e.end?.let { parseHm(it) }
            // A present but unreadable end drops the whole event instead of keeping it open-ended.
            // A blank end was already turned into null by parse.
            if (e.end != null && en == null) { dropped += "${e.title} — не понял конец «${e.end}»"; continue }
            val atMs = Verbs.atToday(st, now)
            val untilMs = en?.let { Verbs.atToday(it, now) }
            if (untilMs != null && untilMs <= atMs) {
                dropped += "${e.title} — конец не позже начала"
                continue
            }
            // Only events with an end can count as finished. An event with just a start that has
            // already passed is still kept.
            if (untilMs != null && untilMs <= now) {
                dropped += "${e.title} — уже закончилось"
                continue
            }
            // Only the start time is checked against the night window, so an event starting before
            // it may still run into the night.
            if (inNightWindow(atMs, s)) {
                dropped += "${e.title} — попадает в ночь"
                continue
            }
            // The limit counts only events that passed every earlier check. Dropped items never
            // use up a slot, and the first 12 valid events in input order are kept.
            if (ok.size >= MAX_ITEMS) {
                dropped += "${e.title} — сверх $MAX_ITEMS пунктов"
                continue
            }
            ok += e
        }
        return PlanResult(ok, dropped, null)
    }

    /** Полный заход: канал → вопрос к модели → разбор → проверка. */
    suspend fun ask(p: SharedPreferences, normalized: String): PlanResult {
        if (!AiPrefs.ready(p)) return PlanResult(error = "Канал до модели не настроен.")
        val sb = StringBuilder()
        val err = Ai.chat(p, listOf(Msg("user", normalized)), system()) { sb.append(it) }
        if (err != null) return PlanResult(error = err)
        val parsed = parse(sb.toString())
        // An empty parse is reported as an error. An empty result after validation comes back
        // through validate's dropped list instead.
        if (parsed.isEmpty()) return PlanResult(error = "Модель не вернула распорядок.")
        return validate(parsed)
    }

    /**
     * Принять план: каждое событие становится задачей через AsstRepo.addTask.
     * Пункты с непонятным временем начала пропускаются; конец берётся, только
     * если он позже начала. Возвращает id плана.
     */
    fun apply(ctx: Context, events: List<PlanEvent>, now: Long = System.currentTimeMillis()): String {
        // A single id covers the whole call, and it is returned even if every event was skipped.
        val planId = UUID.randomUUID().toString()
        for (e in events) {
            val st = parseHm(e.start) ?: continue
            val at = Verbs.atToday(st, now)
            // Here an end not after the start is silently dropped from the task rather than
            // rejecting the event, unlike validate.
            val until = e.end?.let { parseHm(it) }?.let { Verbs.atToday(it, now) }
            AsstRepo.addTask(
                ctx, e.title, at,
                important = false,
                until = if (until != null && until > at) until else null,
                // Уровень контента — из текста самого пункта.
                level = Verbs.levelFor(e.title),
                // Общий id связывает задачи плана, чтобы их можно было отменить разом.
                planId = planId
            )
        }
        return planId
    }

    /** Активные задачи одного плана. */
    fun tasksOf(planId: String): List<Task> =
        AsstRepo.tasks.filter { it.planId == planId && it.active }

    /**
     * Отменить расписание одним жестом: все задачи плана уходят в корзину разом.
     */
    fun undo(ctx: Context, planId: String) {
        for (t in tasksOf(planId)) AsstRepo.trashTask(ctx, t)
    }

    /** Короткая строка для тоста: «7 событий · 21:00–07:00 …». */
    fun summary(events: List<PlanEvent>): String {
        val n = events.size
        val word = when {
            // Russian plural rules: 1 and 21 give "событие", 11 gives "событий", 2–4 and 22 give
            // "события", and 12–14 give "событий".
            n % 10 == 1 && n % 100 != 11 -> "событие"
            n % 10 in 2..4 && n % 100 !in 12..14 -> "события"
            else -> "событий"
        }
        // Only the event list is cut to 120 characters, since `.take` binds tighter than `+`. The
        // count prefix is never cut, so the whole string can run slightly past 120.
        return "$n $word · " + events.joinToString(", ") { e ->
            "${e.start}${if (e.end != null) "–${e.end}" else ""} ${e.title}"
        }.take(120)
    }
}
