package dev.ralmero

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

/**
 * Обёртка над AlarmManager. Ключевые решения:
 *  • setAlarmClock — для задач level=alarm, рутин и групп: такой
 *    будильник срабатывает даже в Doze и показывает иконку «следующий
 *    будильник» в шторке — пользователь видит, что приложение напомнит.
 *  • setExactAndAllowWhileIdle — для остальных случаев и когда setAlarmClock
 *    не удался.
 *  • Если точный будильник поставить не удалось — фолбэк setWindow
 *    с окном 10 минут: напоминание придёт, но не секунда-в-секунду.
 *  • Ночные часы жёстко выкидывают слот наружу (см. nextOutsideNight).
 *  • PendingIntent различаются по alarmId и data-URI (action/refType/refId);
 *    повторная постановка с тем же ключом перезаписывает старый (FLAG_UPDATE_CURRENT).
 */
object Alarms {

    const val ACT_FIRE     = "dev.ralmero.action.FIRE"
    const val ACT_END      = "dev.ralmero.action.END"
    const val ACT_DONE     = "dev.ralmero.action.DONE"
    const val ACT_SNOOZE   = "dev.ralmero.action.SNOOZE"
    const val ACT_TEST     = "dev.ralmero.action.TEST"
    const val ACT_AUDIT    = "dev.ralmero.action.AUDIT"
    const val ACT_DISMISS  = "dev.ralmero.action.DISMISS"
    const val ACT_STOP     = "dev.ralmero.action.STOP"
    const val ACT_MARK     = "dev.ralmero.action.MARK"
    const val ACT_MARK_ALL = "dev.ralmero.action.MARK_ALL"
    const val ACT_DEMO     = "dev.ralmero.action.DEMO"      // вид демо передаётся в refId:
                                                            // "quiet" | "green" | "yellow" | "red" | "span" | "alarm"

    const val ID_TEST   = 2
    const val ID_AUDIT  = 1
    const val ID_UPDATE = 3
    const val ID_DEMO_FIRST = 10

    /** Самотест: шесть демо-уведомлений, у каждого свой alarmId,
     *  чтобы шторка не схлопывала все в одно. */
    val DEMO_KINDS = listOf("quiet", "green", "yellow", "red", "span", "alarm")

    // ── общие extras ───────────────────────────────────────────────────
    const val EX_TYPE    = "refType"
    const val EX_ID      = "refId"
    const val EX_PLANNED = "plannedAt"
    const val EX_ALARM   = "alarmId"

    private const val AUDIT_HOUR = 3      // ежедневный db-аудит всегда утром
    private const val AUDIT_MIN  = 10

    /**
     * Service ids in use are 1, 2, 3 and 10..15.
     */
    const val FIRST_ID = 100              // alarmId 1..99 — служебные

    private fun am(ctx: Context): AlarmManager? =
        ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager

    fun canExact(ctx: Context): Boolean = when {
        Build.VERSION.SDK_INT >= 31 -> am(ctx)?.canScheduleExactAlarms() == true
        else -> true
    }

    private fun flags(): Int =
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    fun broadcast(ctx: Context, action: String, alarmId: Int,
                  refType: String, refId: String, plannedAt: Long): PendingIntent {
        val i = Intent(ctx, AsstAlarmReceiver::class.java)
            .setAction(action)
            .setData(Uri.parse("ralmero://${action.substringAfterLast('.').lowercase()}/$refType/$refId"))
            .putExtra(EX_TYPE, refType).putExtra(EX_ID, refId)
            .putExtra(EX_PLANNED, plannedAt).putExtra(EX_ALARM, alarmId)
        // The request code is alarmId, and PendingIntent matching ignores extras but compares
        // action and data. The URI therefore keeps FIRE and END apart on the same alarmId. With
        // FLAG_UPDATE_CURRENT, the extras of an existing match are replaced rather than
        // duplicated.
        return PendingIntent.getBroadcast(ctx, alarmId, i, flags())
    }

    private fun showIntent(ctx: Context): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(ctx, 0, i, flags())
    }

    private fun set(ctx: Context, at: Long, pi: PendingIntent, asAlarmClock: Boolean = true) {
        val a = am(ctx) ?: return
        // setAlarmClock needs exact-alarm permission on API 31+. Without it, the code goes
        // straight to setExactAndAllowWhileIdle, and setWindow is the last resort if that throws
        // too.
        if (canExact(ctx) && asAlarmClock) {
            try {
                a.setAlarmClock(AlarmManager.AlarmClockInfo(at, showIntent(ctx)), pi)
                return
            } catch (_: SecurityException) { /* fallthrough */ } catch (_: Exception) { }
        }
        try { a.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi); return } catch (_: Exception) {
            try { a.setWindow(AlarmManager.RTC_WAKEUP, at, 10 * 60_000L, pi) } catch (_: Exception) {}
        }
    }

    private fun cancel(ctx: Context, action: String, alarmId: Int,
                       refType: String, refId: String) {
        // plannedAt is 0 here because extras play no part in matching, so this still finds the
        // PendingIntent created with the real time.
        val pi = broadcast(ctx, action, alarmId, refType, refId, 0)
        am(ctx)?.cancel(pi)
        // Cancelling the PendingIntent itself as well means a later getBroadcast with the same key
        // builds a fresh one.
        pi.cancel()
    }

    // ── ночные окна ────────────────────────────────────────────────────
    /**
     * Ищет следующий триггер расписания, выкидывая все, что в ночном окне.
     * Возвращает null, если расписание закончилось или за 64 шага не нашлось
     * слота вне ночи — тогда будильник пересоздаст ночной аудит.
     */
    fun nextOutsideNight(sch: Schedule, s: AsstSettings, after: Long): Long? {
        var cur = after
        // The 64-step cap keeps a schedule whose slots all fall at night from looping forever. The
        // caller gets null and schedules nothing.
        repeat(64) {
            val n = sch.next(cur) ?: return null
            if (!inNightWindow(n, s)) return n
            // The next search starts from the rejected night slot, so each step moves forward
            // through the schedule.
            cur = n
        }
        return null
    }

    // ── задачи ─────────────────────────────────────────────────────────
    fun scheduleTask(ctx: Context, t: Task) {
        // Cancel first, so an inactive, dateless or overdue task leaves no stale alarm behind.
        cancelTask(ctx, t)
        if (!t.active) return
        val at = t.at ?: return
        val now = System.currentTimeMillis()
        // конец окна — отдельный тихий будильник (и у уже идущего: он снимает плашку)
        val end = t.until
        if (t.isSpan && end != null && end > System.currentTimeMillis()) {
            set(ctx, end, broadcast(ctx, ACT_END, t.alarmId, "task", t.id, at),
                asAlarmClock = false)
        }
        if (at <= now) {
            // просроченная точечная — не ставим; для продолжительных
            // в прогрессе — показываем baseline-уведомление, если ещё жив
            if (t.spanRunning(now)) AsstNotify.showTask(ctx, t, at, false)
            return
        }
        set(ctx, at, broadcast(ctx, ACT_FIRE, t.alarmId, "task", t.id, at),
            asAlarmClock = t.level == "alarm")
    }

    fun cancelTask(ctx: Context, t: Task) {
        cancel(ctx, ACT_FIRE, t.alarmId, "task", t.id)
        // Both are cancelled even for non-span tasks, because the END alarm differs only by action
        // and data.
        cancel(ctx, ACT_END,  t.alarmId, "task", t.id)
    }

    /** Восстанавливает baseline-уведомления для всех продолжительных задач,
     *  идущих прямо сейчас (вызывается из rebuildAll). */
    fun restoreOngoing(ctx: Context) {
        val now = System.currentTimeMillis()
        AsstRepo.tasks.filter { it.spanRunning(now) }.forEach { t ->
            AsstNotify.showTask(ctx, t, t.at ?: now, false)
        }
    }

    // ── рутины ─────────────────────────────────────────────────────────
    /** Точечная рутина: следующий слот, выкинутый из ночного окна. */
    fun scheduleRoutine(ctx: Context, r: Routine) {
        cancelRoutine(ctx, r)
        val now = System.currentTimeMillis()
        if (!r.liveAt(now)) return
        // A routine is skipped only if its group actually exists. A groupId that points to no
        // group still gets its own alarm.
        if (r.groupId != null && AsstRepo.group(r.groupId) != null) return  // групповая — будильник на группу
        // курс не активен — не ставим
        val c = AsstRepo.course(r.courseId)
        if (c != null && courseOver(c)) return
        val slot = nextOutsideNight(r.schedule, AsstRepo.settings, now)
            ?: return  // редкий случай — ночной аудит потом пересоздаст
        set(ctx, slot, broadcast(ctx, ACT_FIRE, r.alarmId, "routine", r.id, slot))
    }

    fun cancelRoutine(ctx: Context, r: Routine) {
        cancel(ctx, ACT_FIRE, r.alarmId, "routine", r.id)
    }

    // ── группы ─────────────────────────────────────────────────────────
    fun scheduleGroup(ctx: Context, g: Group) {
        cancelGroup(ctx, g)
        // 0 means the group is not archived.
        if (g.archivedAt != 0L) return
        // A group with no live routine gets no alarm.
        if (!AsstRepo.routinesOfGroup(g.id).any { it.liveAt(System.currentTimeMillis()) }) return
        val slot = nextOutsideNight(g.schedule, AsstRepo.settings, System.currentTimeMillis())
            ?: return
        set(ctx, slot, broadcast(ctx, ACT_FIRE, g.alarmId, "group", g.id, slot))
    }

    fun cancelGroup(ctx: Context, g: Group) {
        cancel(ctx, ACT_FIRE, g.alarmId, "group", g.id)
    }

    private fun courseOver(c: Course): Boolean {
        if (c.endedAt != null) return true
        // A null daysLeft means an open-ended course, which is never over by days.
        val left = c.daysLeft() ?: return false
        return left <= 0
    }

    // ── полное пересоздание ────────────────────────────────────────────
    fun rebuildAll(ctx: Context) {
        AsstRepo.ensure(ctx)
        AsstRepo.tasks.forEach { scheduleTask(ctx, it) }
        AsstRepo.routines.forEach { scheduleRoutine(ctx, it) }
        AsstRepo.groups.forEach { scheduleGroup(ctx, it) }
        // The audit is rescheduled on every rebuild, so each audit run schedules the next one.
        scheduleAudit(ctx)
        // возвращаем в шторку baseline-уведомления идущих продолжительных задач
        try { restoreOngoing(ctx) } catch (_: Exception) {}
    }

    // ── ночной аудит: ежедневно в 03:10 ────────────────────────────────
    /** Ставит очередной db-аудит на 03:10 в системном часовом поясе. */
    fun scheduleAudit(ctx: Context) {
        val z = ZoneId.systemDefault()
        val now = System.currentTimeMillis()
        val today = LocalDate.now(z).atTime(AUDIT_HOUR, AUDIT_MIN)
            .atZone(z).toInstant().toEpochMilli()
        // For example, at 02:00 the alarm is today at 03:10. At exactly 03:10 or later it moves to
        // tomorrow, because the test is strict.
        val at = if (today > now) today
                 else LocalDate.now(z).plusDays(1)
                         .atTime(AUDIT_HOUR, AUDIT_MIN).atZone(z).toInstant().toEpochMilli()
        set(ctx, at, broadcast(ctx, ACT_AUDIT, ID_AUDIT, "system", "audit", at), false)
    }

    /**
     * Ночной аудит БД. Каждый шаг выполняется отдельно, ошибка одного
     * не мешает остальным:
     *  • отмечает пропуски вчерашнего дня нулевыми отметками (value = 0);
     *  • догоняет просроченные повторяющиеся задачи;
     *  • сворачивает старые записи (rollupOld);
     *  • пересоздаёт будильники.
     */
    fun dailyAudit(ctx: Context) {
        AsstRepo.ensure(ctx)
        try {
            // вчерашний день: что пользователь не отметил — именно сейчас
            // фиксируется как пропуск во всех рутинах
            val y = LocalDate.now().minusDays(1)
            markMissed(ctx, y)
        } catch (_: Exception) {}
        // самовосстановление повторяющихся задач
        try { rollRepeats(ctx) } catch (_: Exception) {}
        try { AsstRepo.rollupOld(ctx) } catch (_: Exception) {}
        // Runs after rollRepeats, so tasks moved to their next repeat get fresh alarms.
        rebuildAll(ctx)
    }

    /** Догоняет повторяющиеся задачи, чей срок прошёл больше часа назад:
     *  если слот ещё не помечен в marks, пишет нулевую отметку, затем
     *  сдвигает задачу на следующий повтор. Повторный вызов второй отметки
     *  на тот же слот не создаёт. */
    fun rollRepeats(ctx: Context, now: Long = System.currentTimeMillis()) {
        // For example, a task due at 10:00 is picked up only by an audit after 11:00.
        val grace = 60 * 60_000L     // 1ч — не спешим подбирать свежее
        AsstRepo.tasks.filter {
            it.active && it.repeat != null && it.at != null && (it.at < now - grace)
        }.toList().forEach { t ->
            val planned = t.at ?: return@forEach
            val day = Instant.ofEpochMilli(planned).atZone(ZoneId.systemDefault()).toLocalDate()
            // A skipped day gets neither a zero mark nor a move to the next repeat.
            if (t.skippedOn(day)) return@forEach
            // Matching on refId and plannedAt makes repeated runs add no second mark for the same
            // slot.
            val exists = AsstRepo.marks.any { it.refId == t.id && it.plannedAt == planned }
            if (!exists) {
                AsstRepo.addMark(ctx, Mark(UUID.randomUUID().toString(), "task", t.id,
                    planned, planned, 0.0, null))
            }
            // всегда сдвигаем на следующий повтор
            AsstRepo.rollMissed(ctx, t)
        }
    }

    /** Массовая пометка «пропущено» за день по всем рутинам: слоты без
     *  отметки с прогрессом получают Mark со значением 0. */
    fun markMissed(ctx: Context, day: LocalDate,
                   zone: ZoneId = ZoneId.systemDefault()) {
        // This is ISO yyyy-MM-dd, so string order matches date order. The check below assumes
        // asstDay uses the same form.
        val d = day.toString()
        AsstRepo.routines.forEach { r ->
            // рутины, архивированные до этого дня, не считаем
            if (r.archivedAt != 0L && asstDay(r.archivedAt) < d) return@forEach
            val sch = AsstRepo.scheduleOf(r)
            // Slots at or before createdAt and slots inside the night window are never marked as
            // missed.
            val slots = sch.slots(day, zone).filter { it > r.createdAt && !inNightWindow(it, AsstRepo.settings, zone) }
            if (slots.isEmpty()) return@forEach
            // Only marks with positive progress can cover a slot.
            val matched = AsstRepo.marksOf(r.id, d).filter { (it.value ?: 0.0) > 0.0 }.toMutableList()
            // слот засчитан, если рядом есть отметка с прогрессом: для интервала
            // допуск — половина интервала, для остальных — 90 минут
            val tol = if (sch is Schedule.Interval) sch.everyMin * 60_000L / 2 else 90 * 60_000L
            slots.forEach { s ->
                // 1) рутина на паузе в момент слота — не красним
                if (r.pausedUntil != null && r.pausedUntil > s) return@forEach
                // 2) кто-то отметил что-то в окне — не красним
                val hit = matched.firstOrNull {
                    kotlin.math.abs(it.at - s) <= tol || it.plannedAt == s
                }
                // The matched mark is removed, so one mark covers at most one slot.
                if (hit != null) { matched.remove(hit); return@forEach }
                // 3) слот уже красный — не дублируем
                val already = AsstRepo.marks.any {
                    // A zero mark left by an earlier run blocks a duplicate.
                    it.refId == r.id && it.plannedAt == s && (it.value ?: 0.0) == 0.0
                }
                if (already) return@forEach
                AsstRepo.addMark(ctx, Mark(UUID.randomUUID().toString(), "routine", r.id,
                    s, s, 0.0, r.unit))
            }
        }
    }

    // ── отладочный тест ────────────────────────────────────────────────
    fun scheduleTest(ctx: Context, seconds: Int = 15) {
        // The Long multiply keeps large second counts from overflowing Int.
        val at = System.currentTimeMillis() + seconds * 1000L
        set(ctx, at, broadcast(ctx, ACT_TEST, ID_TEST, "system", "test", at))
    }

    /**
     * «Самотест»: прилетят шесть демо-уведомлений
     * (тихий/зелёный/жёлтый/красный/продолжительный/будильник) — так видно,
     * как они выглядят, не трогая настоящие дела. Первое через firstSec,
     * дальше по одному каждые stepSec секунд.
     */
    fun scheduleSelfTest(ctx: Context, firstSec: Int = 12, stepSec: Int = 12) {
        val now = System.currentTimeMillis()
        DEMO_KINDS.forEachIndexed { i, kind ->
            val at = now + (firstSec + i * stepSec) * 1000L
            // alarm-уровень идёт через setAlarmClock (как реальное напоминание)
            set(ctx, at, broadcast(ctx, ACT_DEMO, ID_DEMO_FIRST + i, "system", kind, at),
                asAlarmClock = kind == "alarm")
        }
    }

    /** Через сколько секунд придёт последнее демо-уведомление самотеста. */
    fun selfTestSeconds(firstSec: Int = 12, stepSec: Int = 12) =
        firstSec + (DEMO_KINDS.size - 1) * stepSec

    // ── ближайший запланированный ──────────────────────────────────────
    fun nextPlanned(ctx: Context): Long? {
        AsstRepo.ensure(ctx); val now = System.currentTimeMillis(); val s = AsstRepo.settings
        val candT = AsstRepo.tasks.filter { it.active && it.at != null && it.at > now }
            .mapNotNull { it.at }.minOrNull()
        val candR = AsstRepo.routines
            .filter { it.liveAt(now) && it.groupId == null }
            .mapNotNull { nextOutsideNight(it.schedule, s, now) }.minOrNull()
        // Grouped routines are left out of candR, because their group's slot stands in for them.
        val candG = AsstRepo.groups.filter { it.archivedAt == 0L }
            .mapNotNull { nextOutsideNight(it.schedule, s, now) }.minOrNull()
        return listOfNotNull(candT, candR, candG).minOrNull()
    }

    /** Ближайший *любой* системный будильник (в т.ч. чужие приложения). */
    fun systemNextAlarm(ctx: Context): Long? = try {
        // nextAlarmClock covers setAlarmClock alarms from any app, not just this one.
        am(ctx)?.nextAlarmClock?.triggerTime
    } catch (_: Exception) { null }
}
