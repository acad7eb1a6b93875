/*
 * Builds and posts the assistant's notifications for tasks, routines, groups, tests and demos.
 * channelFor maps a level to a channel and reroutes everything but alarms to the night channel
 * during quiet hours. base assembles the shared builder, and button attaches broadcast actions.
 * post then creates the channels, notifies under the item's alarmId and, for the red channel only,
 * starts sound and vibration played by the app. player and playerId are shared state: redAlert
 * replaces any playing sound, and cancel or playback completion stops it.
 */
package dev.ralmero

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

const val EX_OPEN_ASST = "openAsst"     // extra: открыть ассистента

/**
 * Уведомления помощника. Канал на каждый уровень:
 *  • 🔔 alarm — полноэкранный AlarmActivity поверх блокировки со звонком;
 *  • 🔴 red — звук по потоку будильника (выбранный звук на redVolume, иначе сигнал)
 *    и двойное вибро, само не гаснет;
 *  • 🟡 yellow — обычный звук и вибро; 🟢 green — всплывает молча;
 *  • quiet — режимы, молча в шторку; span — идущее дело, не смахивается;
 *  • night — тихие часы: туда уходит всё, кроме 🔔.
 * id уведомления = alarmId.
 */
object AsstNotify {
    /**
     * Channel ids reuse the level strings, so a level returned by channelFor is itself a channel
     * id.
     */
    private const val CH_RED = LV_RED
    private const val CH_YELLOW = LV_YELLOW
    private const val CH_GREEN = LV_GREEN
    private const val CH_SPAN = "span"
    private const val CH_NIGHT = "night"

    /**
     * Shared by the alarm channel, the red-level MediaPlayer and the vibration, so all three
     * follow the alarm stream rather than notification volume.
     */
    private val alarmAttrs: AudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()

    private var player: MediaPlayer? = null   // звук 🔴, пока играет
    private var playerId = 0                  // чьё уведомление звучит

    private fun nm(ctx: Context) = ctx.getSystemService(NotificationManager::class.java)

    fun ensureChannels(ctx: Context) {
        fun ch(id: String, name: String, imp: Int, sound: Uri?, attrs: AudioAttributes?, vib: Boolean) =
            NotificationChannel(id, name, imp).apply {
                setSound(sound, attrs); enableVibration(vib)
                if (imp >= NotificationManager.IMPORTANCE_HIGH) lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        val notif = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        // On Android, re-creating an existing channel id does not change its sound or importance,
        // so edits here reach only new ids or fresh installs. Green is high importance with no
        // sound, so it pops up silently.
        nm(ctx)?.createNotificationChannels(listOf(
            ch(CH_ALARM, "🔔 Будильник", NotificationManager.IMPORTANCE_HIGH,
                Settings.System.DEFAULT_ALARM_ALERT_URI, alarmAttrs, true),
            // звук и вибро 🔴 играет само приложение: громкость redVolume, поток будильника
            ch(CH_RED, "🔴 Важное", NotificationManager.IMPORTANCE_HIGH, null, null, false),
            ch(CH_YELLOW, "🟡 Обычное", NotificationManager.IMPORTANCE_DEFAULT,
                Settings.System.DEFAULT_NOTIFICATION_URI, notif, true),
            ch(CH_GREEN, "🟢 Фон", NotificationManager.IMPORTANCE_HIGH, null, null, false),
            ch(CH_QUIET, "Режимы (тихо)", NotificationManager.IMPORTANCE_LOW, null, null, false),
            ch(CH_SPAN, "Идущие дела", NotificationManager.IMPORTANCE_LOW, null, null, false),
            ch(CH_NIGHT, "Тихие часы", NotificationManager.IMPORTANCE_LOW, null, null, false),
        ))
    }

    fun enabled(ctx: Context): Boolean = NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    /** До Android 14 полноэкранный показ разрешён всем. */
    fun canFullScreen(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 34 || nm(ctx)?.canUseFullScreenIntent() == true

    fun cancel(ctx: Context, alarmId: Int) {
        nm(ctx)?.cancel(alarmId)
        // Sound stops only if this id owns the current red-level sound. Cancelling any other
        // notification leaves it playing.
        if (alarmId == playerId) stopSound()
    }

    /** Канал по уровню; неизвестный уровень — 🟡. В тихие часы всё, кроме 🔔, молчит. */
    private fun channelFor(level: String, now: Long = System.currentTimeMillis()): String {
        // Any level outside the four known ones is treated as yellow.
        val lv = if (level in listOf(LV_ALARM, LV_RED, LV_YELLOW, LV_GREEN)) level else LV_YELLOW
        // Settings are read at post time. A red item posted during quiet hours therefore lands on
        // the silent night channel, and post never triggers redAlert for it.
        return if (lv != LV_ALARM && inNightWindow(now, AsstRepo.settings)) CH_NIGHT else lv
    }

    /**
     * A routine marked quiet stays quiet regardless of its level or the time; otherwise its level
     * decides.
     */
    private fun routineChannel(r: Routine) = if (r.channel == CH_QUIET) CH_QUIET else channelFor(r.level)

    /**
     * The request code is alarmId, so each notification gets its own PendingIntent.
     * FLAG_UPDATE_CURRENT refreshes the extras when the same id is posted again.
     */
    private fun openApp(ctx: Context, alarmId: Int): PendingIntent = PendingIntent.getActivity(ctx, alarmId,
        Intent(ctx, MainActivity::class.java).putExtra(EX_OPEN_ASST, true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** Экран звонка (AlarmActivity) для полноэкранного показа. */
    private fun ring(ctx: Context, alarmId: Int, taskId: String, plannedAt: Long, test: Boolean): PendingIntent =
        PendingIntent.getActivity(ctx, alarmId,
            Intent(ctx, AlarmActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
                .putExtra(Alarms.EX_ID, taskId).putExtra(Alarms.EX_PLANNED, plannedAt)
                .putExtra(Alarms.EX_ALARM, alarmId).putExtra(AlarmActivity.EX_TEST, test),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /**
     * Red and alarm notifications stay until acted on; all other channels clear when tapped.
     */
    private fun base(ctx: Context, channel: String, alarmId: Int, title: String, text: String) =
        NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(title).setContentText(text)
            .setContentIntent(openApp(ctx, alarmId))
            .setAutoCancel(channel != CH_RED && channel != CH_ALARM)

    private fun NotificationCompat.Builder.button(ctx: Context, label: String, action: String, alarmId: Int,
                                                  refType: String, refId: String, plannedAt: Long) =
        addAction(0, label, Alarms.broadcast(ctx, action, alarmId, refType, refId, plannedAt))

    private fun NotificationCompat.Builder.fullScreen(pi: PendingIntent) =
        setCategory(NotificationCompat.CATEGORY_ALARM).setFullScreenIntent(pi, true)

    private fun post(ctx: Context, alarmId: Int, channel: String, b: NotificationCompat.Builder) {
        ensureChannels(ctx)
        // Without notification permission, notify throws SecurityException and the method returns
        // before any red sound starts.
        try { nm(ctx)?.notify(alarmId, b.build()) } catch (_: SecurityException) { return }
        if (channel == CH_RED) redAlert(ctx, alarmId)
    }

    /** Напоминание о деле по его уровню. loud=false — тихая плашка идущего продолжительного дела. */
    fun showTask(ctx: Context, t: Task, plannedAt: Long, loud: Boolean = true) {
        // Non-loud calls become the ongoing span banner without a Done button.
        if (!loud) { showSpan(ctx, t, plannedAt, withDone = false); return }
        val ch = channelFor(t.level)
        // A positive plannedAt and a non-blank note give "HH:mm · note". A plannedAt of 0 or a
        // blank note drops that part.
        val text = listOfNotNull(hm(plannedAt).takeIf { plannedAt > 0 }, t.note?.takeIf { it.isNotBlank() })
        val b = base(ctx, ch, t.alarmId, "${levelEmoji(t.level)} ${t.title}", text.joinToString(" · "))
            .button(ctx, "Готово", Alarms.ACT_DONE, t.alarmId, REF_TASK, t.id, plannedAt)
            .button(ctx, "Отложить", Alarms.ACT_SNOOZE, t.alarmId, REF_TASK, t.id, plannedAt)
            .setOngoing(t.spanRunning(System.currentTimeMillis()))
        // Only the alarm channel gets the full-screen ring screen.
        if (ch == CH_ALARM) b.fullScreen(ring(ctx, t.alarmId, t.id, plannedAt, false))
        post(ctx, t.alarmId, ch, b)
    }

    /** Продолжительное дело: пока идёт — плашка, которую не смахнуть; withDone — конец с «Готово». */
    fun showSpan(ctx: Context, t: Task, start: Long, withDone: Boolean) {
        // A missing start or end is dropped, so with no until the text shows only the start time.
        val span = listOfNotNull(hm(start).takeIf { start > 0 }, t.until?.let { hm(it) }).joinToString("–")
        val b = base(ctx, CH_SPAN, t.alarmId, (if (withDone) "⌛ " else "⏳ ") + t.title,
            if (withDone) "Время вышло · $span" else "Идёт · $span")
            .setOngoing(!withDone).setAutoCancel(false)
        if (withDone) b.button(ctx, "Готово", Alarms.ACT_DONE, t.alarmId, REF_TASK, t.id, start)
        post(ctx, t.alarmId, CH_SPAN, b)
    }

    /** Режим: значок вида, название, сегодняшний прогресс против цели. */
    fun showRoutine(ctx: Context, r: Routine, plannedAt: Long) {
        val today = asstDay(System.currentTimeMillis())
        // With a target, it shows today's sum against the target plus the unit: sum 750, target
        // 2000 and unit "мл" give "Сегодня 750 из 2000 мл". Without a target, it shows today's
        // mark count.
        val prog = r.target?.let { "Сегодня ${num(AsstRepo.sumOf(r.id, today))} из ${num(it)}" +
            (r.unit?.let { u -> " $u" } ?: "") } ?: "Сегодня отмечено: ${AsstRepo.countOf(r.id, today)}"
        val ch = routineChannel(r)
        val b = base(ctx, ch, r.alarmId, "${kindEmoji(r.kind)} ${r.title}", prog)
            .button(ctx, "Отметить", Alarms.ACT_MARK, r.alarmId, REF_ROUTINE, r.id, plannedAt)
        post(ctx, r.alarmId, ch, b)
    }

    /** Сводка группы: её живые режимы, ещё не отмеченные сегодня. Нечего отмечать — ничего не показываем. */
    fun showGroup(ctx: Context, g: Group, plannedAt: Long) {
        val now = System.currentTimeMillis()
        // Only routines that are live now and not yet marked today count. A single mark today
        // removes a routine from the list.
        val left = AsstRepo.routinesOfGroup(g.id).filter { it.liveAt(now) && AsstRepo.countOf(it.id, asstDay(now)) == 0 }
        if (left.isEmpty()) return
        // The first non-quiet routine decides the channel. If every remaining routine is quiet,
        // the group posts quietly.
        val ch = left.firstOrNull { it.channel != CH_QUIET }?.let { routineChannel(it) } ?: CH_QUIET
        val lines = left.map { "${kindEmoji(it.kind)} ${it.title}" }
        val b = base(ctx, ch, g.alarmId, g.title, lines.joinToString(", "))
            .setStyle(NotificationCompat.InboxStyle().also { s -> lines.forEach { s.addLine(it) } })
            .button(ctx, "✅ Отметить все", Alarms.ACT_MARK_ALL, g.alarmId, REF_GROUP, g.id, plannedAt)
        post(ctx, g.alarmId, ch, b)
    }

    /** Проверка «через 15 с»: поднимает экран звонка как тестовый. */
    fun showTest(ctx: Context) {
        // Passes the fixed test id, an empty task id and test=true to the ring screen.
        val id = Alarms.ID_TEST
        val b = base(ctx, CH_ALARM, id, "🔔 Проверка напоминания", "Так поднимется экран будильника")
            .fullScreen(ring(ctx, id, "", System.currentTimeMillis(), true))
        post(ctx, id, CH_ALARM, b)
    }

    /** Самотест: одно из шести демо (Alarms.DEMO_KINDS), у каждого «Понятно». */
    fun showDemo(ctx: Context, kind: String, alarmId: Int) {
        val (ch, title, text) = when (kind) {
            DEMO_QUIET -> Triple(CH_QUIET, "Режим", "Тихо, просто ложится в шторку")
            DEMO_SPAN -> Triple(CH_SPAN, "⏳ Плашка события", "Висит и не смахивается")
            LV_ALARM -> Triple(CH_ALARM, "🔔 Будильник", "Экран поверх блокировки и звонок")
            // Red, green and yellow demos go through channelFor, so during quiet hours they land
            // on the night channel. The alarm demo bypasses it.
            LV_RED -> Triple(channelFor(kind), "🔴 Важное", "Звук и двойное вибро сквозь беззвучный, само не гаснет")
            LV_GREEN -> Triple(channelFor(kind), "🟢 Фон", "Всплывает молча")
            else -> Triple(channelFor(kind), "🟡 Обычное", "Короткий звук и вибро")
        }
        val b = base(ctx, ch, alarmId, "Проверка: $title", text)
            .button(ctx, "Понятно", Alarms.ACT_DISMISS, alarmId, "system", kind, 0)
            .setOngoing(ch == CH_SPAN)
        if (ch == CH_ALARM) b.fullScreen(ring(ctx, alarmId, "", System.currentTimeMillis(), true))
        post(ctx, alarmId, ch, b)
    }

    /** 🔴: выбранный звук на redVolume по потоку будильника (иначе сигнал) и двойное вибро. */
    private fun redAlert(ctx: Context, alarmId: Int) {
        val s = AsstRepo.settings
        // Volume is clamped to 0–100. It is then used as a fraction for MediaPlayer and directly
        // as the ToneGenerator volume.
        val vol = s.redVolume.coerceIn(0, 100)
        val snd = Sounds.effective(s)
        // Any earlier sound is stopped first so only one player exists; playerId then records
        // which notification owns the new one.
        stopSound()
        playerId = alarmId
        // played is false when no sound is chosen or any MediaPlayer step throws. In the failing
        // case, the half-built player is released.
        val played = snd != null && try {
            player = MediaPlayer().apply {
                setAudioAttributes(alarmAttrs)
                setDataSource(ctx, Uri.parse("android.resource://${ctx.packageName}/${snd.res}"))
                setVolume(vol / 100f, vol / 100f)
                setOnCompletionListener { stopSound() }
                prepare(); start()
            }
            true
        } catch (_: Exception) { stopSound(); false }
        // The fallback beep lasts 1200 ms. The generator is released 1500 ms later on the main
        // looper, after the tone has ended.
        if (!played) try {
            val tg = ToneGenerator(AudioManager.STREAM_ALARM, vol)
            tg.startTone(ToneGenerator.TONE_PROP_BEEP2, 1200)
            Handler(Looper.getMainLooper()).postDelayed({ tg.release() }, 1500)
        } catch (_: Exception) {}
        val v = s.vibrateMs.toLong()
        // The waveform has no delay, then v ms on, 200 ms off and v ms on; -1 means it plays once.
        // A vibrateMs of 0 or less skips it.
        if (v > 0) try {
            ctx.getSystemService(Vibrator::class.java)
                ?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, v, 200, v), -1), alarmAttrs)
        } catch (_: Exception) {}
    }

    private fun stopSound() {
        val p = player ?: return
        // player is cleared before stopping, so any later call finds null and returns, and each
        // player is released once.
        player = null
        try { p.stop() } catch (_: Exception) {}
        p.release()
    }
}
