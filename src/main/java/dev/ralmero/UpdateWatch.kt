/*
 * Schedules a repeating daily alarm that starts an update check, and posts a notification when a
 * newer version is found. schedule picks the next 12:00 after both now and any stored postpone
 * mark. postpone cancels the notification, stores a mark three days ahead and reschedules.
 * checkQuiet runs the check on an IO coroutine with the application context and logs any exception
 * instead of throwing. The alarm, the notification and its intents all use the ID_UPDATE number.
 */
package dev.ralmero

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Extra для MainActivity: открыть диалог обновления (из уведомления UpdateWatch). */
const val EX_OPEN_UPDATE = "openUpdate"

/**
 * Фоновая проверка обновления раз в сутки: будильник UPD_CHECK (alarmId [Alarms.ID_UPDATE]) →
 * [checkQuiet] → уведомление, которое открывает диалог обновления; «Позже» (UPD_LATER) → [postpone].
 */
object UpdateWatch {
    const val ACT_CHECK = "dev.ralmero.action.UPD_CHECK"
    const val ACT_LATER = "dev.ralmero.action.UPD_LATER"
    private const val CHANNEL = "updates"
    /**
     * One day in milliseconds: 24 × 60 × 60,000 = 86,400,000.
     */
    private const val DAY = 24 * 60 * 60_000L
    private const val HOUR = 12            // проверка днём, в 12:00
    private const val LATER_DAYS = 3L      // «Позже» — следующая проверка через трое суток
    private const val LATER_UNTIL = "updLaterUntil"   // до этого момента проверок нет

    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Обновления", NotificationManager.IMPORTANCE_DEFAULT))
    }

    /**
     * Ставит ежедневную проверку на ближайшие 12:00 (не раньше, чем через [skipDays] дней
     * и не раньше срока, отложенного «Позже»). Время суток фиксировано, поэтому повторный
     * вызов при каждом запуске её не отодвигает.
     */
    fun schedule(ctx: Context, skipDays: Long = 0) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val z = java.time.ZoneId.systemDefault()
        val now = java.time.ZonedDateTime.now(z)
        val p = ctx.getSharedPreferences("ralmero", Context.MODE_PRIVATE)
        // Only a positive skipDays writes the postpone mark; plain calls keep whatever mark is
        // stored.
        if (skipDays > 0) p.edit().putLong(LATER_UNTIL, now.plusDays(skipDays).toInstant().toEpochMilli()).apply()
        // With no stored mark the default 0 is the epoch, so now is always later and wins.
        val from = maxOf(now, java.time.Instant.ofEpochMilli(p.getLong(LATER_UNTIL, 0L)).atZone(z))
        var at = from.toLocalDate().atTime(HOUR, 0).atZone(z)
        // At 09:00 the alarm lands at 12:00 today; at exactly 12:00 or at 15:00 it moves to 12:00
        // tomorrow. After a postpone at 15:00, from is three days later at 15:00, so the check
        // comes at 12:00 on the day after that.
        if (!at.isAfter(from)) at = at.plusDays(1)
        val pi = Alarms.broadcast(ctx, ACT_CHECK, Alarms.ID_UPDATE, "system", "update", 0)
        // setInexactRepeating lets the system shift delivery around the requested time, then
        // repeats about every DAY.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, at.toInstant().toEpochMilli(), DAY, pi)
    }

    /** Проверяет сайт вне главного потока; есть новее — уведомление. */
    fun checkQuiet(ctx: Context) {
        val app = ctx.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A null result means nothing newer was found, and the coroutine ends without a
                // notification.
                val u = Updater.check(appVersionCode(app)) ?: return@launch
                notifyFound(app, u)
            } catch (e: Exception) {
                Log.e("ralmero-upd", "checkQuiet упал", e)
            }
        }
    }

    /** «Позже»: убрать уведомление и сдвинуть следующую проверку. */
    fun postpone(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java)?.cancel(Alarms.ID_UPDATE)
        schedule(ctx, LATER_DAYS)
    }

    private fun notifyFound(ctx: Context, u: UpdateInfo) {
        ensureChannel(ctx)
        // MainActivity.route reads this extra and opens the update dialog.
        val open = Intent(ctx, MainActivity::class.java).putExtra(EX_OPEN_UPDATE, true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val tap = PendingIntent.getActivity(ctx, Alarms.ID_UPDATE, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val later = Alarms.broadcast(ctx, ACT_LATER, Alarms.ID_UPDATE, "system", "update", 0)
        val n = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Вышла новая версия ${u.versionName}")
            .setContentText("Нажми, чтобы обновить Блокнот")
            .setContentIntent(tap).setAutoCancel(true)
            .addAction(Notification.Action.Builder(null, "Позже", later).build())
            .build()
        // Posting under ID_UPDATE replaces any earlier update notification instead of stacking a
        // second one.
        ctx.getSystemService(NotificationManager::class.java)?.notify(Alarms.ID_UPDATE, n)
    }
}
