/*
 * Routes each alarm broadcast to a handler chosen by its action string, with the item's type and
 * id, the planned fire time and the notification id taken from the extras. The repository and
 * notification channels are prepared before any handler runs. Most handlers change repository
 * state and then cancel the notification by its alarm id. A thrown exception is logged rather than
 * passed on.
 */
package dev.ralmero

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Приём action'ов AlarmManager: FIRE — показать уведомление и переставить следующий
 * повтор, SNOOZE/DONE/MARK — одним тапом из шторки, MARK_ALL — «отметить все» в группе разом,
 * DISMISS/STOP — убрать уведомление.
 */
class AsstAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        // A broadcast with no action is ignored before anything is initialised.
        val action = intent.action ?: return
        val refType = intent.getStringExtra(Alarms.EX_TYPE) ?: ""
        val refId = intent.getStringExtra(Alarms.EX_ID) ?: ""
        // Missing extras default to an empty string for the type and id, and to 0 for the planned
        // time and alarm id; the handlers read a planned time of 0 as "not given".
        val plannedAt = intent.getLongExtra(Alarms.EX_PLANNED, 0L)
        val alarmId = intent.getIntExtra(Alarms.EX_ALARM, 0)
        Log.i(LOG, "onReceive action=$action refType=$refType alarmId=$alarmId")
        try {
            // Поднимаем репо и каналы
            AsstRepo.ensure(ctx); AsstNotify.ensureChannels(ctx)
            // An action that matches no branch does nothing. The update-check actions also arrive
            // through this receiver.
            when (action) {
                Alarms.ACT_FIRE -> fire(ctx, refType, refId, plannedAt)
                Alarms.ACT_DISMISS -> AsstNotify.cancel(ctx, alarmId)
                Alarms.ACT_STOP -> AsstNotify.cancel(ctx, alarmId)
                Alarms.ACT_SNOOZE -> snooze(ctx, refId, alarmId)
                Alarms.ACT_DONE -> done(ctx, refId, alarmId)
                Alarms.ACT_MARK -> mark(ctx, refId, alarmId, plannedAt)
                Alarms.ACT_MARK_ALL -> markAll(ctx, refId, alarmId, plannedAt)
                Alarms.ACT_END -> endSpan(ctx, refId, plannedAt)
                UpdateWatch.ACT_CHECK -> UpdateWatch.checkQuiet(ctx)
                UpdateWatch.ACT_LATER -> UpdateWatch.postpone(ctx)
                Alarms.ACT_TEST -> AsstNotify.showTest(ctx)
                Alarms.ACT_DEMO -> AsstNotify.showDemo(ctx, refId, alarmId)
                Alarms.ACT_AUDIT -> Alarms.dailyAudit(ctx)
            }
        } catch (e: Exception) {
            // The error is logged with its action and not rethrown, so the broadcast still
            // completes.
            Log.e(LOG, "onReceive упал: action=$action", e)
        }
    }

    /**
     * Returns silently if the referenced object no longer exists; an unrecognised type does
     * nothing.
     */
    private fun fire(ctx: Context, refType: String, refId: String, plannedAt: Long) {
        when (refType) {
            REF_TASK -> {
                val t = AsstRepo.task(refId) ?: return
                if (!t.active) return   // задача уже неактивна
                AsstNotify.showTask(ctx, t, plannedAt)
            }
            REF_GROUP -> {
                val g = AsstRepo.group(refId) ?: return
                // Unlike tasks and routines, a group is shown with no active or liveness check
                // before it is rescheduled.
                AsstNotify.showGroup(ctx, g, plannedAt)
                // Переставить следующий повтор группы
                Alarms.scheduleGroup(ctx, g)
            }
            REF_ROUTINE -> {
                val r = AsstRepo.routine(refId) ?: return
                if (!r.liveAt(System.currentTimeMillis())) return   // ещё не начат или завершён
                AsstNotify.showRoutine(ctx, r, plannedAt)
                Alarms.scheduleRoutine(ctx, r)   // переставить следующий повтор
            }
        }
    }

    /**
     * If the task is gone, the method returns early and the notification is left in place; the
     * same holds for done and mark.
     */
    private fun snooze(ctx: Context, refId: String, alarmId: Int) {
        val t = AsstRepo.task(refId) ?: return
        AsstRepo.snoozeTask(ctx, t, AsstRepo.settings.defaultSnoozeMin)
        AsstNotify.cancel(ctx, alarmId)
    }

    private fun done(ctx: Context, refId: String, alarmId: Int) {
        val t = AsstRepo.task(refId) ?: return
        AsstRepo.doneTask(ctx, t)
        AsstNotify.cancel(ctx, alarmId)
    }

    /** Конец интервала задачи: показываем уведомление с отметкой «Сделано». */
    private fun endSpan(ctx: Context, refId: String, plannedAt: Long) {
        val t = AsstRepo.task(refId) ?: return
        if (!t.active) return
        // The alarm's planned time wins, then the task's own time, then 0. For example, plannedAt
        // 0 with t.at 1000 gives 1000.
        val start = when {
            plannedAt > 0 -> plannedAt
            t.at != null -> t.at
            else -> 0L
        }
        AsstNotify.showSpan(ctx, t, start, withDone = true)
    }

    private fun mark(ctx: Context, refId: String, alarmId: Int, plannedAt: Long) {
        val r = AsstRepo.routine(refId) ?: return
        // A planned time of 0 or less is passed on as null.
        AsstRepo.markRoutine(ctx, r, plannedAt = plannedAt.takeIf { it > 0 })
        AsstNotify.cancel(ctx, alarmId)
    }

    /** «✅ Отметить все»: разом отмечает всё, что ещё не отмечено сегодня, и закрывает сводку. */
    private fun markAll(ctx: Context, groupId: String, alarmId: Int, plannedAt: Long) {
        // Reading the time once keeps the liveness check and the day key on the same instant.
        val now = System.currentTimeMillis()
        val today = asstDay(now)
        // filter builds the whole list before any marking, so marks made in the loop do not change
        // the selection. For example, counts of 0, 1 and 0 mean two routines get marked.
        AsstRepo.routinesOfGroup(groupId)
            .filter { it.liveAt(now) && AsstRepo.countOf(it.id, today) == 0 }
            .forEach { r ->
                AsstRepo.markRoutine(ctx, r, plannedAt = plannedAt.takeIf { it > 0 })
            }
        // The summary is closed even when nothing needed marking.
        AsstNotify.cancel(ctx, alarmId)
    }

    private companion object {
        const val LOG = "ralmero-asst"
    }
}
