/*
 * Shows a full-screen alarm for one task, over the lock screen and waking the display. It reads
 * the task id, alarm id, planned time and test flag from the intent. It then starts looping sound
 * and vibration and draws the ring screen with Compose. Every button goes through answer(), which
 * stops ringing, applies the action to a fresh lookup of the task unless it is a test, cancels the
 * notification by alarm id, and finishes. The move dialog turns preset slots or choices from the
 * platform date and time pickers into epoch milliseconds in the system zone, which are handed to
 * onMove.
 */
package dev.ralmero

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * Экран звонка: поверх блокировки, звонит и вибрирует, пока не ответят.
 * Отложить / Готово / Перенести — ответ на дело; тестовый звонок можно только закрыть.
 */
class AlarmActivity : ComponentActivity() {
    /**
     * Holds at most one started player, or null while silent; stopRinging releases it.
     */
    private var player: MediaPlayer? = null
    /**
     * Set only when vibration was started, so stopRinging cancels just that vibrator.
     */
    private var vibrator: Vibrator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On API 27 and later the activity methods are used; older versions get the equivalent
        // window flags.
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true) }
        else @Suppress("DEPRECATION") window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        // Keeps the display lit for as long as this screen rings.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Called before AsstRepo.task and AsstRepo.settings are read below.
        AsstRepo.ensure(this)
        val test = intent.getBooleanExtra(EX_TEST, false)
        // Defaults to 0 when absent; this id is the one passed to AsstNotify.cancel.
        val alarmId = intent.getIntExtra(Alarms.EX_ALARM, 0)
        val id = intent.getStringExtra(Alarms.EX_ID) ?: ""
        val t = AsstRepo.task(id)
        // дело уже удалено или сделано — звонить не о чем
        if (!test && (t == null || !t.active)) { AsstNotify.cancel(this, alarmId); finish(); return }
        // Ringing starts before setContent, so sound does not wait for the first frame.
        startRinging()
        // настоящее напоминание «Назад» не закрывает, только ответ
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // For a test, Back acts like Close. For a real alarm the enabled callback consumes
            // Back and does nothing, so the screen stays.
            override fun handleOnBackPressed() { if (test) answer(alarmId) {} }
        })
        // 0 when absent, which makes RingScreen show no planned time and fall back to the current
        // time for the kept hour.
        val planned = intent.getLongExtra(Alarms.EX_PLANNED, 0L)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(background = bg, surface = card, primary = accentA)) {
                Box(Modifier.fillMaxSize().background(bg)) {
                    RingScreen(
                        title = if (test) "Проверка будильника" else t?.title ?: "",
                        note = t?.note, plannedAt = planned, test = test,
                        onSnooze = { answer(alarmId) { AsstRepo.snoozeTask(this@AlarmActivity, it, AsstRepo.settings.defaultSnoozeMin) } },
                        onDone = { answer(alarmId) { AsstRepo.doneTask(this@AlarmActivity, it) } },
                        onMove = { at -> answer(alarmId) { AsstRepo.moveTask(this@AlarmActivity, it, at) } },
                        onClose = { answer(alarmId) {} },
                    )
                }
            }
        }
    }

    /** Ответ: тишина, действие над свежей копией дела, уведомление прочь, экран закрыт. */
    private fun answer(alarmId: Int, act: (Task) -> Unit) {
        // Ringing stops before the task action runs.
        stopRinging()
        // Re-reads the test flag and the task from the current intent instead of reusing the task
        // loaded in onCreate. If the task is gone, the action is skipped, but the notification is
        // still cancelled and the screen still closes.
        if (!intent.getBooleanExtra(EX_TEST, false)) AsstRepo.task(intent.getStringExtra(Alarms.EX_ID) ?: "")?.let(act)
        AsstNotify.cancel(this, alarmId)
        finish()
    }

    /** Выбранный звук (Sounds.effective), иначе системный будильник, по потоку будильника; вибро по кругу. */
    private fun startRinging() {
        val s = AsstRepo.settings
        val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        // Candidates in order: the app's chosen sound resource, the system alarm, then the system
        // ringtone. listOfNotNull drops any that resolve to null.
        val uris = listOfNotNull(
            Sounds.effective(s)?.let { Uri.parse("android.resource://$packageName/${it.res}") },
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
        for (u in uris) {
            // A candidate that throws while being set up or started leaves player null, and the
            // loop tries the next one. If all of them fail, only vibration (if any) remains.
            player = try {
                MediaPlayer().apply {
                    setAudioAttributes(attrs); setDataSource(this@AlarmActivity, u)
                    isLooping = true; prepare(); start()
                }
            } catch (_: Exception) { null }
            if (player != null) break
        }
        val v = s.vibrateMs.toLong()
        // Waveform {0, v, 700} with repeat index 0 means no delay, buzz v ms, pause 700 ms, repeat
        // from the start. For example, vibrateMs 500 gives a 1.2 s cycle.
        if (v > 0) vibrator = getSystemService(Vibrator::class.java)?.also {
            try { it.vibrate(VibrationEffect.createWaveform(longArrayOf(0, v, 700), 0), attrs) } catch (_: Exception) {}
        }
    }

    private fun stopRinging() {
        // stop() is wrapped because it can throw in some player states; release() still runs
        // afterwards.
        player?.let { p -> try { p.stop() } catch (_: Exception) {}; p.release() }
        player = null
        // Both fields are nulled, so a second call (answer, then onDestroy) does nothing.
        vibrator?.cancel(); vibrator = null
    }

    /**
     * Covers any way the activity ends, including recreate() and being finished by the system.
     */
    override fun onDestroy() { stopRinging(); super.onDestroy() }

    /** Новый звонок, пока открыт прежний (singleInstance): показываем новый. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent must come before recreate so the recreated onCreate reads the new alarm's
        // extras. Stopping first silences the old sound immediately.
        stopRinging(); setIntent(intent); recreate()
    }

    companion object {
        /** extra: тестовый звонок, его можно только закрыть. */
        const val EX_TEST = "test"
    }
}

/* ---------------- UI: ring screen ---------------- */

@Composable
private fun RingScreen(
    title: String,
    note: String?,
    plannedAt: Long,
    test: Boolean,
    onSnooze: () -> Unit,
    onDone: () -> Unit,
    onMove: (Long) -> Unit,
    onClose: () -> Unit,
) {
    val ctx = LocalContext.current
    var showMove by remember { mutableStateOf(false) }
    // Read straight from settings, so the label matches the minutes onSnooze passes to snoozeTask.
    val snoozeMin = AsstRepo.settings.defaultSnoozeMin

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))
        // With no planned time an empty Text is drawn, so the layout below does not shift.
        Text(text = if (plannedAt > 0) hm(plannedAt) else "", color = muted, fontSize = 15.sp)
        Spacer(Modifier.height(10.dp))
        Text("⏰", fontSize = 44.sp)
        Spacer(Modifier.height(18.dp))
        Text(if (title.isBlank()) "Напоминание" else title,
            color = fg, fontSize = 27.sp, fontWeight = FontWeight.Bold)
        if (!note.isNullOrBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(note, color = muted, fontSize = 15.sp)
        }
        if (test) {
            Spacer(Modifier.height(14.dp))
            Text("Это проверка. Если ты видишь этот экран с погашенного телефона — " +
                "настоящее напоминание тоже сработает.", color = accentA, fontSize = 13.sp)
        }

        // The weighted spacer takes the free height, pinning the buttons to the bottom.
        Spacer(Modifier.weight(1f))

        // Primary: snooze
        Button(
            onClick = onSnooze,
            modifier = Modifier.fillMaxWidth().height(62.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = accentA),
        ) { Text("Отложить $snoozeMin мин", color = bg, fontSize = 18.sp, fontWeight = FontWeight.Bold) }

        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth()) {
            Button(
                onClick = onDone,
                modifier = Modifier.weight(1f).height(54.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ok),
            ) { Text("✓ Готово", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.width(10.dp))
            // This button only opens the move dialog; moving happens through the dialog's
            // callbacks.
            Button(
                onClick = { showMove = true },
                modifier = Modifier.weight(1f).height(54.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = card),
            ) { Text("Перенести", color = fg, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
        }

        // The close action is offered only for a test ring.
        if (test) {
            Spacer(Modifier.height(6.dp))
            TextButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) {
                Text("Закрыть", color = muted, fontSize = 14.sp)
            }
        }

        Spacer(Modifier.height(26.dp))
    }

    if (showMove) {
        val zone = ZoneId.systemDefault()
        // The planned time of day, or now when unknown. It is the default hour and minute in the
        // calendar flow.
        val kept = if (plannedAt > 0)
            Instant.ofEpochMilli(plannedAt).atZone(zone).toLocalTime()
        else LocalTime.now()

        // Keyed on ctx, onMove and zone, so the lambda is rebuilt only when one of them changes.
        val openTimePicker: () -> Unit = remember(ctx, onMove, zone) {
            {
                // The Compose dialog is hidden before the platform picker opens.
                showMove = false
                // Captured when the picker opens. It serves both as the picker's start value and
                // as the cut-off for today versus tomorrow.
                val now = LocalTime.now()
                TimePickerDialog(
                    ctx,
                    { _, h, m ->
                        val t = LocalTime.of(h, m)
                        // A time strictly after now is today, otherwise tomorrow. At 14:30,
                        // picking 16:00 gives today 16:00; picking 14:30 or 09:00 gives tomorrow.
                        val d = if (t.isAfter(now)) LocalDate.now() else LocalDate.now().plusDays(1)
                        onMove(d.atTime(t).atZone(zone).toInstant().toEpochMilli())
                    },
                    now.hour, now.minute, true,
                ).show()
            }
        }
        val openDatePicker: () -> Unit = remember(ctx, onMove, zone, kept) {
            {
                showMove = false
                val tomorrow = LocalDate.now().plusDays(1)
                val dpd = DatePickerDialog(
                    ctx,
                    { _, y, mo, dd ->
                        val d = LocalDate.of(y, mo + 1, dd)
                        // After a date is chosen, a second picker asks for the time, starting at
                        // the kept hour and minute.
                        TimePickerDialog(
                            ctx,
                            { _, h, m -> onMove(d.atTime(h, m).atZone(zone).toInstant().toEpochMilli()) },
                            kept.hour, kept.minute, true,
                        ).show()
                    },
                    tomorrow.year, tomorrow.monthValue - 1, tomorrow.dayOfMonth,
                )
                // Days before today cannot be chosen. The time on the chosen day is not checked
                // against now.
                dpd.datePicker.minDate = System.currentTimeMillis()
                dpd.show()
            }
        }
        val closeMove: () -> Unit = remember { { showMove = false } }
        // Closes the dialog, then forwards the chosen instant to onMove.
        val onPick: (Long) -> Unit = remember(onMove) {
            { at -> closeMove(); onMove(at) }
        }
        MoveDialog(plannedAt, onPick, openTimePicker, openDatePicker, closeMove)
    }
}

/** Выбор, на сколько перенести: быстрые варианты + полноценный календарь. */
@Composable
fun MoveDialog(
    plannedAt: Long,
    onPick: (Long) -> Unit,
    onCustomTime: () -> Unit,
    onCustomDate: () -> Unit,
    onDismiss: () -> Unit,
) {
    val zone = ZoneId.systemDefault()
    // Read once per composition, so relative presets count from this moment.
    val now = System.currentTimeMillis()
    val today = LocalDate.now()
    val kept = if (plannedAt > 0)
        Instant.ofEpochMilli(plannedAt).atZone(zone).toLocalTime()
    else LocalTime.now()
    fun at(d: LocalDate, h: Int, m: Int) = d.atTime(h, m).atZone(zone).toInstant().toEpochMilli()
    // 19:00 today if still ahead, else 19:00 tomorrow. At 20:15 it becomes tomorrow evening.
    val evening = at(today, 19, 0).let { if (it > now) it else at(today.plusDays(1), 19, 0) }

    val items = listOf(
        "через час" to now + 60 * 60_000L,
        "через 3 часа" to now + 3 * 60 * 60_000L,
        "вечером" to evening,
        "завтра, в то же время" to at(today.plusDays(1), kept.hour, kept.minute),
        "завтра утром" to at(today.plusDays(1), 9, 0),
    ).distinctBy { it.second / 60_000L }   // убираем одинаковые слоты

    // The only button cancels; choosing a row picks instead.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Отмена", color = muted) }
        },
        title = {
            Text("Перенести на когда?", color = fg, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        },
        text = {
            Column {
                items.forEach { (label, ms) ->
                    val d = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
                    // The day is labelled relative to today, otherwise as day.month. At 22:00,
                    // "через 3 часа" shows as tomorrow.
                    val day = when (d) {
                        today -> "сегодня"
                        today.plusDays(1) -> "завтра"
                        else -> "%02d.%02d".format(d.dayOfMonth, d.monthValue)
                    }
                    MoveRow(label, "$day ${hm(ms)}", fg) { onPick(ms) }
                }
                // These two rows do not call onPick; the openers hide this dialog and start the
                // platform pickers.
                MoveRow("📅 Выбрать дату", "календарь", accentA, onCustomDate)
                MoveRow("🕒 Выбрать время", "сегодня-завтра", accentA, onCustomTime)
            }
        },
        containerColor = card,
    )
}

@Composable
private fun MoveRow(label: String, right: String, color: Color, onClick: () -> Unit) {
    // The whole row is the click target, clipped to rounded corners before the background and
    // ripple are applied.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = color, fontSize = 16.sp, modifier = Modifier.weight(1f))
        Text(right, color = muted, fontSize = 13.sp)
    }
    // The gap follows every row, including the last one.
    Spacer(Modifier.height(8.dp))
}
