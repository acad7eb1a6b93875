package dev.ralmero

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

/** In-memory view of the assistant data (Tasks / Routines / Groups / Courses /
 *  Settings / Marks). Loaded once per process from [AsstStore] and
 *  [MarksStore]; snapshot-state lists mean Compose recomposes when data
 *  mutates. */
object AsstRepo {
    private var loaded = false
    val tasks = mutableStateListOf<Task>()
    val routines = mutableStateListOf<Routine>()
    val groups = mutableStateListOf<Group>()

    val courses = mutableStateListOf<Course>()

    /** Marks in memory and their rolled-up summaries ([rolls]), both loaded
     *  from [MarksStore]. */
    val marks = mutableStateListOf<Mark>()
    val rolls = mutableStateListOf<MarkRoll>()

    private val _settings = mutableStateOf(AsstSettings())
    val settings: AsstSettings
        get() = _settings.value
    private fun setSettings(s: AsstSettings) {
        _settings.value = s
    }

    private var alarmSeq = Alarms.FIRST_ID  // simple incrementing alarm id space

    /**
     * Runs its load only once per process; every later call returns straight away.
     */
    @Synchronized
    fun ensure(ctx: Context) {
        if (loaded) return
        val d = AsstStore.load(ctx)
        tasks.clear(); tasks.addAll(d.tasks)
        routines.clear(); routines.addAll(d.routines)
        groups.clear(); groups.addAll(d.groups)
        courses.clear(); courses.addAll(d.courses)
        setSettings(d.settings)
        // The floor keeps alarm ids above 100, so the first id handed out is 101 even when the
        // stored sequence is lower or missing.
        alarmSeq = if (d.alarmSeq >= Alarms.FIRST_ID) d.alarmSeq else Alarms.FIRST_ID
        val m = MarksStore.load(ctx)
        marks.clear(); marks.addAll(m.marks)
        rolls.clear(); rolls.addAll(m.rolls)
        loaded = true
    }

    /**
     * Marks and rolls are not in this snapshot; they are stored only through MarksStore.
     */
    private fun snapshot(): AsstData = AsstData(
        tasks = tasks.toList(),
        routines = routines.toList(),
        groups = groups.toList(),
        courses = courses.toList(),
        settings = settings,
        alarmSeq = alarmSeq,
    )

    fun persist(ctx: Context) {
        AsstStore.save(ctx, snapshot())
    }

    @Synchronized
    fun nextAlarmId(ctx: Context): Int {
        ensure(ctx)
        alarmSeq += 1
        // Saved before the id is returned, so after a process restart the same id is not handed
        // out again.
        persist(ctx)
        return alarmSeq
    }

    fun setSettings(ctx: Context, s: AsstSettings) {
        setSettings(s)
        persist(ctx)
    }

    // --- Tasks ---

    fun addTask(
        ctx: Context, title: String, at: Long?, important: Boolean,
        note: String? = null, fromDiary: Boolean = false, until: Long? = null,
        level: String = "alarm", planId: String? = null,
        repeat: Repeat? = null,
    ): Task {
        ensure(ctx)
        // nextAlarmId already persists once; the task itself is saved by the persist call after it
        // is added.
        val t = Task(
            id = UUID.randomUUID().toString(),
            title = title.trim(),
            at = at, createdAt = System.currentTimeMillis(),
            important = important, note = note, fromDiary = fromDiary,
            alarmId = nextAlarmId(ctx), until = until,
            level = level, planId = planId, repeat = repeat,
        )
        tasks.add(t)
        persist(ctx)
        Alarms.scheduleTask(ctx, t)
        return t
    }

    fun replaceTask(ctx: Context, t: Task) {
        // Unknown ids are ignored: nothing is saved and no alarm is set.
        val i = tasks.indexOfFirst { it.id == t.id }
        if (i < 0) return
        tasks[i] = t
        persist(ctx)
        Alarms.scheduleTask(ctx, t)
    }

    fun task(id: String): Task? = tasks.firstOrNull { it.id == id }

    /** Зробити recurring-задачу пропущеною на день [day]: зафіксувати дату
     *  у [Repeat.skip] і, якщо поточний випадок припадає на цей день, зсунути
     *  його на наступний за правилом повтору. Для одноразових — null. */
    fun skipDay(ctx: Context, t: Task, day: LocalDate, zone: ZoneId = ZoneId.systemDefault()): Task? {
        val r = t.repeat ?: return null
        // Days are stored as LocalDate strings in YYYY-MM-DD form; unskipDay removes them by the
        // same text.
        val nextSkip = r.copy(skip = r.skip + day.toString())
        val at = t.at
        val atDay = at?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() }
        // The copy carries the new skip list, so nextAt steps past the skipped day instead of
        // landing on it again.
        val nextAt = if (at != null && atDay == day) {
            // shift to the next allowed cycle past day
            t.copy(repeat = nextSkip).nextAt(at)
        } else null
        val updDur = t.durationMs
        val updated = if (nextAt != null) {
            t.copy(repeat = nextSkip, at = nextAt, until = if (updDur != null) nextAt + updDur else null)
        } else {
            t.copy(repeat = nextSkip)
        }
        // The old alarm is cancelled first because replaceTask only schedules and never cancels.
        Alarms.cancelTask(ctx, t)
        replaceTask(ctx, updated)
        // replaceTask уже запланував наступний випадок через Alarms.scheduleTask.
        if (at != null && atDay == day && nextAt == null) {
            Alarms.cancelTask(ctx, updated)  // нема дальшого випадку — готово
        }
        return updated
    }

    fun unskipDay(ctx: Context, t: Task, day: LocalDate, zone: ZoneId = ZoneId.systemDefault()): Task? {
        val r = t.repeat ?: return null
        // A day that was never skipped returns the task unchanged, with no save and no alarm
        // change.
        if (!r.skip.contains(day.toString())) return t
        val updated = t.copy(repeat = r.copy(skip = r.skip - day.toString()))
        // If this occurrence was moved across to the next cycle, pull it back to
        // its true day while it is still in the future.
        val at = t.at
        val backAt = if (at != null) {
            val time = Instant.ofEpochMilli(at).atZone(zone).toLocalTime()
            // Keeps the time of day and moves it onto [day]. The zone conversion handles a
            // different UTC offset on that day.
            day.atTime(time).atZone(zone).toInstant().toEpochMilli()
        } else null
        val durMs = t.durationMs
        // The occurrence moves back only if [day] is earlier than the current `at` and has not
        // passed yet. Otherwise the skip is cleared and the time stays.
        val prop = if (backAt != null && at != null && backAt < at && backAt > System.currentTimeMillis()) {
            updated.copy(at = backAt, until = if (durMs != null) backAt + durMs else null)
        } else updated
        Alarms.cancelTask(ctx, t); replaceTask(ctx, prop)
        return prop
    }

    /** Task done — fires a `done` mark into history & rolls the reminder
     *  forward to the next cycle (for repeating) or marks it as complete
     *  (for one-time). */
    fun doneTask(ctx: Context, t: Task, at: Long = System.currentTimeMillis()) {
        // The mark is the history entry.
        addMark(ctx, Mark(
            id = UUID.randomUUID().toString(), refType = "task",
            refId = t.id, at = at, plannedAt = t.at, value = 1.0, unit = null,
        ))
        val next = rollForward(t)
        // A one-timer keeps its `at`; only doneAt marks it complete.
        val upd = next ?: t.copy(doneAt = at)
        replaceTask(ctx, upd)
        AsstNotify.cancel(ctx, t.alarmId)
    }

    /** Reverse of [doneTask] for the chosen day: drop its [mark] and put the
     *  occurrence back — a done one-timer un-completes, an occurrence already
     *  moved past [day] returns to that day. */
    fun undoneOnDay(ctx: Context, t: Task, day: LocalDate, mark: Mark?, zone: ZoneId = ZoneId.systemDefault()) {
        if (mark != null) undoMark(ctx, mark)
        // A set doneAt means a completed one-timer, which is reversed through undoneTask and not
        // by moving `at`.
        if (t.doneAt != null) { undoneTask(ctx, t); return }   // lifetime one-timer
        val at = t.at ?: return
        val cur = Instant.ofEpochMilli(at).atZone(zone).toLocalDate()
        // An occurrence on or before [day] stays where it is.
        if (cur.isAfter(day)) {                                 // only a future day moves back
            val time = Instant.ofEpochMilli(at).atZone(zone).toLocalTime()
            val back = day.atTime(time).atZone(zone).toInstant().toEpochMilli()
            val dur = t.durationMs
            Alarms.cancelTask(ctx, t)
            replaceTask(ctx, t.copy(at = back, until = if (dur != null) back + dur else null))
        }
    }

    /** Reverse of [doneTask]: drop the positive task marks planned on the day
     *  of the task (taken from `at`, or from [Task.doneAt] when there is no
     *  `at`) and clear [Task.doneAt]. */
    fun undoneTask(ctx: Context, t: Task) {
        // The day falls back to doneAt for tasks with no time. With neither, no marks are removed
        // and only doneAt is cleared.
        val day = t.at?.let { asstDay(it) } ?: t.doneAt?.let { asstDay(it) }
        if (day != null) {
            for (m in marks.filter {
                it.refType == "task" && it.refId == t.id &&
                    asstDay(it.plannedAt ?: it.at) == day && (it.value ?: 0.0) > 0.0
            }) undoMark(ctx, m)
        }
        replaceTask(ctx, t.copy(doneAt = null))
    }

    fun snoozeTask(ctx: Context, t: Task, minutes: Int) {
        // Multiplying by a Long avoids Int overflow, e.g. 15 minutes gives 900_000 ms.
        val newAt = System.currentTimeMillis() + minutes * 60_000L
        replaceTask(ctx, t.copy(at = newAt, snoozeCount = t.snoozeCount + 1))
    }

    /** Перенести задачу на новий час [at] (null — прибрати прив'язку до часу).
     *  Кожне перенесення рахується (moveCount++), а дедлайн [Task.until]
     *  зсувається разом із часом. */
    fun moveTask(ctx: Context, t: Task, at: Long?) {
        val oldAt = t.at
        // The deadline moves by the same delta, e.g. 09:00 to 11:00 pushes until forward 2 h. If
        // either time is null, the delta is 0 and until stays.
        val delta = if (at != null && oldAt != null) at - oldAt else 0L
        val until = t.until?.let { it + delta }
        replaceTask(ctx, t.copy(at = at, moveCount = t.moveCount + 1, until = until))
    }

    /** Soft-delete: stamps [Task.deletedAt]. */
    fun trashTask(ctx: Context, t: Task) {
        // Скасувати будильник і сповіщення.
        Alarms.cancelTask(ctx, t)
        AsstNotify.cancel(ctx, t.alarmId)
        replaceTask(ctx, t.copy(deletedAt = System.currentTimeMillis()))
    }

    /** Відновити з архіву: зняти позначку [Task.deletedAt]. */
    fun restoreTask(ctx: Context, t: Task) {
        // 0L is the not-trashed value, the same one routinesOfGroup checks on archivedAt.
        val restored = t.copy(deletedAt = 0L)
        replaceTask(ctx, restored)
    }

    private fun rollForward(t: Task, from: Long = System.currentTimeMillis()): Task? {
        val anchor = t.at ?: from
        // Starting from the later of now and `at` keeps an overdue occurrence from rolling to a
        // time that has already passed.
        val next = t.nextAt(maxOf(from, anchor)) ?: return null
        // Keep the window length on recurrence.
        val dur = t.durationMs
        // A new cycle starts with no doneAt and no snoozes. The deadline keeps the window length,
        // e.g. a 30-min window at next 09:00 gives until 09:30.
        return t.copy(at = next, doneAt = null, snoozeCount = 0, until = if (dur != null) next + dur else null)
    }

    /** A recurring occurrence was missed. Roll the reminder forward — no mark —
     *  and count the move (moveCount++). Returns false when there is no next
     *  cycle. */
    fun rollMissed(ctx: Context, t: Task): Boolean {
        val next = rollForward(t) ?: return false
        // moveCount is taken from the original task, so each missed cycle adds exactly one.
        replaceTask(ctx, next.copy(moveCount = t.moveCount + 1))
        return true
    }

    // --- Routines ---

    fun addRoutine(ctx: Context, r: Routine): Routine {
        ensure(ctx)
        routines.add(r)
        persist(ctx)
        Alarms.scheduleRoutine(ctx, r)
        return r
    }

    fun replaceRoutine(ctx: Context, r: Routine) {
        val i = routines.indexOfFirst { it.id == r.id }
        if (i < 0) return
        routines[i] = r
        persist(ctx)
        Alarms.scheduleRoutine(ctx, r)
    }

    fun routine(id: String): Routine? = routines.firstOrNull { it.id == id }

    fun archiveRoutine(ctx: Context, r: Routine) {
        Alarms.cancelRoutine(ctx, r)
        replaceRoutine(ctx, r.copy(archivedAt = System.currentTimeMillis()))
    }

    /** Pause a routine until [until]. Null clears the pause. */
    fun pauseRoutine(ctx: Context, r: Routine, until: Long?) {
        val updated = r.copy(pausedUntil = until)
        replaceRoutine(ctx, updated)
    }

    // --- Groups ---

    fun addGroup(ctx: Context, g: Group): Group {
        ensure(ctx)
        groups.add(g)
        persist(ctx)
        Alarms.scheduleGroup(ctx, g)
        return g
    }

    fun replaceGroup(ctx: Context, g: Group) {
        val i = groups.indexOfFirst { it.id == g.id }
        if (i < 0) return
        groups[i] = g; persist(ctx); Alarms.scheduleGroup(ctx, g)
    }

    fun group(id: String?): Group? = id?.let { i -> groups.firstOrNull { it.id == i } }

    // --- Courses ---

    fun addCourse(ctx: Context, c: Course): Course {
        ensure(ctx); courses.add(c); persist(ctx); return c
    }

    fun replaceCourse(ctx: Context, c: Course) {
        val i = courses.indexOfFirst { it.id == c.id }; if (i >= 0) { courses[i] = c; persist(ctx) }
    }

    fun course(id: String?): Course? = id?.let { i -> courses.firstOrNull { it.id == i } }

    // --- Marks ---

    /** Append a mark — to RAM and to the store ([MarksStore.appendMark]). */
    fun addMark(ctx: Context, m: Mark) {
        ensure(ctx)
        marks.add(m)
        // Marks are only appended to the store, never rewritten here; removal goes through
        // undoMark.
        MarksStore.appendMark(ctx, m)
    }

    /** Mark one activation of a routine. [value] defaults to the routine's
     *  [Routine.step] (or 1.0). Does not touch reminders. */
    fun markRoutine(ctx: Context, r: Routine, value: Double? = null, plannedAt: Long? = null, note: String? = null): Mark {
        val m = Mark(
            id = UUID.randomUUID().toString(), refType = "routine",
            refId = r.id, at = System.currentTimeMillis(), plannedAt = plannedAt,
            value = value ?: (r.step ?: 1.0), unit = r.unit, note = note,
        )
        addMark(ctx, m)
        return m
    }

    /** Remove the mark from RAM and append a tombstone for it
     *  ([MarksStore.appendTombstone]). */
    fun undoMark(ctx: Context, m: Mark) {
        marks.removeAll { it.id == m.id }
        // The store gets a tombstone by id instead of a rewrite; only rollupOld rewrites the file.
        MarksStore.appendTombstone(ctx, m.id)
    }

    /** Marks of an object inside a given local YYYY-MM-DD day. */
    fun marksOf(refId: String, day: String): List<Mark> =
        marks.filter { it.refId == refId && asstDay(it.at) == day }

    /** Sum of mark values for an object in a given day. */
    fun sumOf(refId: String, day: String): Double =
        marksOf(refId, day).sumOf { it.value ?: 0.0 }

    /**
     * Only positive values count, so zero or null marks add to sumOf but not to this count.
     */
    fun countOf(refId: String, day: String): Int =
        marksOf(refId, day).count { (it.value ?: 0.0) > 0.0 }

    /** Rollup: агрегувати марки старші за [keepDays] днів у денні зведення
     *  ([rolls]) і переписати сховище лише з новішими марками. */
    fun rollupOld(ctx: Context, keepDays: Int = 90) {
        ensure(ctx)
        // Plain string comparison works because YYYY-MM-DD sorts in date order. With keepDays 90,
        // every mark dated more than 90 days before today is rolled.
        val cutoff = LocalDate.now().minusDays(keepDays.toLong()).toString()
        val toRoll = marks.filter { asstDay(it.at) < cutoff }
        if (toRoll.isEmpty()) return
        // Per-object per-day aggregation.
        val byKey = toRoll.groupBy { asstDay(it.at).let { d -> d + "|" + it.refId } }
        val newRolls = byKey.map { (k, list) ->
            MarkRoll(day = k.substringBefore('|'), refId = k.substringAfter('|'),
                count = list.count { (it.value ?: 0.0) > 0.0 },
                sum = list.sumOf { it.value ?: 0.0 },
                unit = list.firstOrNull { it.unit != null }?.unit)
        }
        val keepMarks = marks.filter { asstDay(it.at) >= cutoff }
        // New rolls are appended, not merged. Rolled marks are dropped from [marks], so they are
        // not counted twice.
        rolls.addAll(newRolls)
        marks.clear(); marks.addAll(keepMarks)
        // rewrite the store with the kept marks and all rolls
        MarksStore.rewrite(ctx, keepMarks, rolls.toList())
    }

    // --- Routines (Group schedule resolution) ---

    fun scheduleOf(r: Routine): Schedule = group(r.groupId)?.schedule ?: r.schedule

    /** Routines live at [now] ([Routine.liveAt]). */
    fun activeRoutines(now: Long = System.currentTimeMillis()): List<Routine> =
        routines.filter { it.liveAt(now) }

    /** Non-archived routines bound to group [gid] (paused members included). */
    fun routinesOfGroup(gid: String): List<Routine> =
        routines.filter { it.groupId == gid && it.archivedAt == 0L }
}
