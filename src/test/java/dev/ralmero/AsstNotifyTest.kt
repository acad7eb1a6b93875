package dev.ralmero

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Looper
import android.os.VibrationAttributes
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToneGenerator

/** Напоминания: будильник → AsstAlarmReceiver → AsstNotify, кнопки, экран звонка. */
@RunWith(RobolectricTestRunner::class)
class AsstNotifyTest {
    @get:Rule val ui = createEmptyComposeRule()
    private lateinit var ctx: Context
    private val now get() = System.currentTimeMillis()
    private val am get() = ctx.getSystemService(AlarmManager::class.java)!!
    private val sys get() = ctx.getSystemService(NotificationManager::class.java)!!
    private val nm get() = shadowOf(sys)
    private val vib get() = shadowOf(ctx.getSystemService(android.os.Vibrator::class.java))

    @Before fun setUp() {
        ctx = freshApp(); AsstRepo.ensure(ctx)
        AsstRepo.setSettings(ctx, AsstSettings(nightOn = false))
    }

    private fun saved(pi: PendingIntent?): Intent = shadowOf(pi!!).savedIntent
    private fun alarms() = shadowOf(am).scheduledAlarms
    private fun alarm(refId: String, act: String = Alarms.ACT_FIRE) =
        alarms().lastOrNull { saved(it.operation).let { i -> i.action == act && i.getStringExtra(Alarms.EX_ID) == refId } }
    private fun recv(i: Intent) = AsstAlarmReceiver().onReceive(ctx, i)
    private fun fire(refId: String, act: String = Alarms.ACT_FIRE) = recv(saved(alarm(refId, act)!!.operation))
    /** Срабатывание при чистом AlarmManager: видно, что следующий будильник поставлен заново. */
    private fun fireAlone(refId: String) = saved(alarm(refId)!!.operation).also { clearAlarms() }.let(::recv)
    private fun fireRaw(type: String, id: String) = recv(saved(Alarms.broadcast(ctx, Alarms.ACT_FIRE, 1, type, id, now)))
    private fun clearAlarms() = alarms().toList().forEach { am.cancel(it.operation!!) }
    private fun n(id: Int): Notification? = nm.getNotification(id)
    private fun tap(id: Int, label: String) = recv(saved(n(id)!!.actions.first { it.title == label }.actionIntent))
    private fun labels(id: Int) = n(id)!!.actions.map { it.title.toString() }
    private fun task(lv: String, at: Long = now + 3_600_000, until: Long? = null, rep: Repeat? = null) =
        AsstRepo.addTask(ctx, "дело $lv", at, false, until = until, level = lv, repeat = rep)
    private fun routine(id: String, alarmId: Int, group: String? = null, paused: Long? = null, course: String? = null) =
        AsstRepo.addRoutine(ctx, Routine(id, "Вода $id", "water", Schedule.Times(listOf("00:00", "12:00")),
            target = 8.0, unit = "ст", groupId = group, courseId = course, pausedUntil = paused,
            createdAt = now - 3 * 86_400_000L, alarmId = alarmId))
    private fun ring(pi: PendingIntent?): ActivityScenario<AlarmActivity> = ActivityScenario.launch(saved(pi))
    private fun closed(s: ActivityScenario<AlarmActivity>) = s.onActivity { assertTrue(it.isFinishing) }
    private fun click(t: String) { ui.onNodeWithText(t).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    @Test fun taskReminderSoundsByLevel() {
        val ts = listOf(LV_ALARM, LV_RED, LV_YELLOW, LV_GREEN, "purple").map { task(it) }
        ts.forEach { fire(it.id) }
        assertEquals(listOf("alarm", "red", "yellow", "green", "yellow"), ts.map { n(it.alarmId)!!.channelId })
        ts.forEach { assertEquals(listOf("Готово", "Отложить"), labels(it.alarmId)) }
        // 🔔 поднимает экран звонка поверх блокировки
        val full = saved(n(ts[0].alarmId)!!.fullScreenIntent)
        assertEquals(AlarmActivity::class.java.name, full.component!!.className)
        assertEquals(ts[0].id, full.getStringExtra(Alarms.EX_ID))
        assertTrue(ts.drop(1).all { n(it.alarmId)!!.fullScreenIntent == null })
        // 🔴 не гаснет сам, сигнал по потоку будильника и двойное вибро; 🟡 🟢 гаснут по тапу
        assertEquals(0, n(ts[1].alarmId)!!.flags and Notification.FLAG_AUTO_CANCEL)
        assertTrue(ts.drop(2).all { n(it.alarmId)!!.flags and Notification.FLAG_AUTO_CANCEL != 0 })
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        assertArrayEquals(longArrayOf(0, 300, 200, 300), vib.pattern)
        assertEquals(VibrationAttributes.USAGE_ALARM, (vib.vibrationAttributesFromLastVibration as VibrationAttributes).usage)
        // каналы: 🔔 звук будильника, 🟡 обычный звук, 🟢 всплывает без звука, режимы тихо
        val ch = sys
        assertEquals(Settings.System.DEFAULT_ALARM_ALERT_URI, ch.getNotificationChannel("alarm").sound)
        assertEquals(AudioAttributes.USAGE_ALARM, ch.getNotificationChannel("alarm").audioAttributes.usage)
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, ch.getNotificationChannel("yellow").sound)
        assertNull(ch.getNotificationChannel("green").sound)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ch.getNotificationChannel("green").importance)
        assertEquals(NotificationManager.IMPORTANCE_LOW, ch.getNotificationChannel("quiet").importance)
        // выбранный звук 🔴 — на громкости redVolume
        val made = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, s -> made += s }
        AsstRepo.setSettings(ctx, AsstRepo.settings.copy(redSoundOn = true, redSound = "snd_ton_2", redVolume = 40))
        fire(task(LV_RED).id)
        assertEquals(DataSource.toDataSource(ctx, Uri.parse("android.resource://dev.ralmero/${R.raw.snd_ton_2}")), made.single().dataSource)
        assertEquals(0.4f, made.single().leftVolume, 0.001f)
        assertEquals(ShadowMediaPlayer.State.STARTED, made.single().state)
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
    }

    @Test fun nightWindowLeavesOnlyAlarmLoud() {
        AsstRepo.setSettings(ctx, AsstSettings(nightOn = true, nightFrom = hm(now - 3_600_000), nightTo = hm(now + 3_600_000)))
        val ts = listOf(LV_ALARM, LV_RED, LV_YELLOW, LV_GREEN).map { task(it) }
        ts.forEach { fire(it.id) }
        assertEquals(listOf("alarm", "night", "night", "night"), ts.map { n(it.alarmId)!!.channelId })
        assertNotNull(n(ts[0].alarmId)!!.fullScreenIntent)
        assertEquals(NotificationManager.IMPORTANCE_LOW,
            sys.getNotificationChannel("night").importance)
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
        assertFalse(vib.isVibrating)
    }

    @Test fun ringScreenSnoozesFinishesAndMoves() {
        val a = task(LV_ALARM); fire(a.id)
        ring(n(a.alarmId)!!.fullScreenIntent).use { s ->
            assertTrue(vib.isVibrating)
            click("Отложить 10 мин")
            closed(s)
        }
        val sn = AsstRepo.task(a.id)!!
        assertEquals(1, sn.snoozeCount); assertEquals(now + 600_000.0, sn.at!!.toDouble(), 5_000.0)
        assertEquals(sn.at, alarm(a.id)!!.triggerAtMs)
        assertNull(n(a.alarmId)); assertFalse(vib.isVibrating)

        // «Готово» на повторяющемся: следующий раз, пропущенный день обходится
        val at = now + 3_600_000
        val z = ZoneId.systemDefault()
        val d = Instant.ofEpochMilli(at).atZone(z)
        val r = task(LV_ALARM, at, rep = Repeat(Repeat.EVERY_DAYS, skip = setOf(d.toLocalDate().plusDays(1).toString())))
        fire(r.id)
        ring(n(r.alarmId)!!.fullScreenIntent).use { s -> click("✓ Готово"); closed(s) }
        assertEquals(d.plusDays(2).toInstant().toEpochMilli(), AsstRepo.task(r.id)!!.at)
        assertTrue(AsstRepo.marks.any { it.refId == r.id && it.value == 1.0 }); assertNull(n(r.alarmId))

        val m = task(LV_ALARM); fire(m.id)
        ring(n(m.alarmId)!!.fullScreenIntent).use { s ->
            click("Перенести"); click("через час")
            closed(s)
        }
        val mv = AsstRepo.task(m.id)!!
        assertEquals(1, mv.moveCount); assertEquals(now + 3_600_000.0, mv.at!!.toDouble(), 5_000.0)
        assertNull(n(m.alarmId))
    }

    @Test fun notificationButtonsAnswerFromTheShade() {
        val t = task(LV_RED); fire(t.id)
        tap(t.alarmId, "Отложить")
        assertNull(n(t.alarmId)); assertEquals(1, AsstRepo.task(t.id)!!.snoozeCount)
        fire(t.id); tap(t.alarmId, "Готово")
        assertNull(n(t.alarmId)); assertFalse(AsstRepo.task(t.id)!!.active)

        val s = task(LV_YELLOW, now + 60_000, until = now + 3_600_000)
        fire(s.id, Alarms.ACT_END)
        assertEquals(listOf("Готово"), labels(s.alarmId))
        assertEquals("Время вышло · ${hm(s.at!!)}–${hm(s.until!!)}", n(s.alarmId)!!.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(0, n(s.alarmId)!!.flags and Notification.FLAG_ONGOING_EVENT)
        tap(s.alarmId, "Готово"); assertNull(n(s.alarmId)); assertFalse(AsstRepo.task(s.id)!!.active)

        val y = task(LV_YELLOW); fire(y.id)
        recv(saved(Alarms.broadcast(ctx, Alarms.ACT_STOP, y.alarmId, REF_TASK, y.id, 0)))
        assertNull(n(y.alarmId))

        val r = routine("r", 501); val slot = alarm("r")!!.triggerAtMs
        fire("r"); tap(501, "Отметить")
        assertNull(n(501)); assertEquals(slot, AsstRepo.marks.single { it.refId == "r" }.plannedAt)
    }

    @Test fun routineAndGroupReminders() {
        val r = routine("w", 601)
        AsstRepo.markRoutine(ctx, r, 2.0); AsstRepo.markRoutine(ctx, r, 1.0)
        fireAlone("w")
        assertEquals("💧 Вода w", n(601)!!.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Сегодня 3 из 8 ст", n(601)!!.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("quiet", n(601)!!.channelId)
        assertEquals(listOf("Отметить"), labels(601))
        assertNotNull(alarm("w"))            // следующий слот поставлен
        // громкий канал режима идёт по его уровню
        AsstRepo.replaceRoutine(ctx, r.copy(channel = CH_ALARM, level = LV_YELLOW)); fire("w")
        assertEquals("yellow", n(601)!!.channelId)
        // на паузе, в архиве, с оконченным курсом — ничего
        sys.cancelAll()
        routine("p", 602, paused = now + 86_400_000); fireRaw(REF_ROUTINE, "p")
        val c = AsstRepo.addCourse(ctx, Course("c", "Курс", LocalDate.now().minusDays(40).toString(), 30))
        routine("k", 603, course = c.id)
        assertNull(n(602)); assertNull(alarm("p")); assertNull(alarm("k"))
        AsstRepo.archiveRoutine(ctx, AsstRepo.routine("w")!!); fireRaw(REF_ROUTINE, "w"); assertNull(n(601))

        AsstRepo.addGroup(ctx, Group("g", "Утро", Schedule.Times(listOf("00:00", "12:00")), 700))
        val g1 = routine("g1", 701, group = "g"); routine("g2", 702, group = "g"); routine("g3", 703, group = "g")
        assertNull(alarm("g1"))               // свой будильник у группы, не у режима
        Alarms.scheduleGroup(ctx, AsstRepo.group("g")!!)
        AsstRepo.markRoutine(ctx, g1)
        fireAlone("g")
        assertEquals("💧 Вода g2, 💧 Вода g3", n(700)!!.extras.getString(Notification.EXTRA_TEXT))
        assertNotNull(alarm("g"))
        tap(700, "✅ Отметить все")
        assertNull(n(700))
        assertEquals(listOf(1, 1, 1), listOf("g1", "g2", "g3").map { AsstRepo.countOf(it, asstDay(now)) })
        fire("g"); assertNull(n(700))     // всё отмечено — сводки нет
    }

    @Test fun groupWithoutLiveRoutineGetsNothing() {
        val g = AsstRepo.addGroup(ctx, Group("g", "Вечер", Schedule.Times(listOf("00:00", "12:00")), 800))
        assertNull(alarm("g"))
        routine("a", 801, group = "g", paused = now + 86_400_000)
        Alarms.scheduleGroup(ctx, g); assertNull(alarm("g"))
        AsstNotify.showGroup(ctx, g, now); assertNull(n(800))
    }

    @Test fun runningSpanStaysOngoingAndRebuildBringsItBack() {
        val s = task(LV_RED, now - 600_000, until = now + 3_000_000)
        val ongoing = { n(s.alarmId)!!.let { it.channelId == "span" && it.flags and Notification.FLAG_ONGOING_EVENT != 0 } }
        assertTrue(ongoing())
        sys.cancelAll(); Alarms.rebuildAll(ctx)
        assertTrue(ongoing())
        // после пересборки конец окна всё ещё снимет плашку
        assertTrue(alarms().any { saved(it.operation).action == Alarms.ACT_END })
    }

    @Test fun permCheckTestRingAndSelfTest() {
        Alarms.scheduleTest(ctx, 15); fire("test", Alarms.ACT_TEST)
        val full = n(Alarms.ID_TEST)!!.fullScreenIntent
        assertTrue(saved(full).getBooleanExtra(AlarmActivity.EX_TEST, false))
        ring(full).use { s -> click("Закрыть"); closed(s) }
        assertNull(n(Alarms.ID_TEST))

        Alarms.scheduleSelfTest(ctx)
        alarms().filter { saved(it.operation).action == Alarms.ACT_DEMO }.sortedBy { it.triggerAtMs }
            .forEach { recv(saved(it.operation)) }
        val ids = (10..15).toList()
        assertEquals(listOf("quiet", "green", "yellow", "red", "span", "alarm"), ids.map { n(it)!!.channelId })
        ids.forEach { assertEquals(listOf("Понятно"), labels(it)) }
        assertTrue(n(14)!!.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(saved(n(15)!!.fullScreenIntent).getBooleanExtra(AlarmActivity.EX_TEST, false))
        tap(13, "Понятно"); assertNull(n(13)); assertNotNull(n(12))
    }

    @Test fun bootRebuildsAndAuditCatchesUp() {
        val t = task(LV_ALARM); routine("r", 901)
        val y = LocalDate.now().minusDays(1)
        val z = ZoneId.systemDefault()
        fun at(d: LocalDate, h: Int) = d.atTime(h, 0).atZone(z).toInstant().toEpochMilli()
        val late = task(LV_YELLOW, at(y.minusDays(1), 10), rep = Repeat(Repeat.EVERY_DAYS))
        val skip = task(LV_YELLOW, at(y, 10), rep = Repeat(Repeat.EVERY_DAYS, skip = setOf(y.toString())))
        AsstRepo.addMark(ctx, Mark("old", REF_ROUTINE, "x", at(LocalDate.now().minusDays(100), 12), value = 1.0))
        clearAlarms(); assertTrue(alarms().isEmpty())
        AsstBootReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNotNull(alarm(t.id)); assertNotNull(alarm("r"))
        val audit = alarm("audit", Alarms.ACT_AUDIT)!!
        assertEquals(3 to 10, Instant.ofEpochMilli(audit.triggerAtMs).atZone(z).let { it.hour to it.minute })

        recv(saved(audit.operation))
        // вчерашние слоты режима — пропуски с нулём
        assertEquals(listOf(at(y, 0), at(y, 12)), AsstRepo.marks.filter { it.refId == "r" }.map { it.plannedAt }.sortedBy { it })
        assertTrue(AsstRepo.marks.filter { it.refId == "r" }.all { it.value == 0.0 })
        // просроченный повтор — ноль и сдвиг вперёд; пропущенный день не трогаем
        assertTrue(AsstRepo.task(late.id)!!.at!! > now)
        assertTrue(AsstRepo.marks.any { it.refId == late.id && it.value == 0.0 })
        assertEquals(skip.at, AsstRepo.task(skip.id)!!.at)
        assertFalse(AsstRepo.marks.any { it.refId == skip.id })
        assertTrue(AsstRepo.marks.none { it.id == "old" } && AsstRepo.rolls.any { it.refId == "x" })
        assertNotNull(alarm(late.id)); assertNotNull(alarm("audit", Alarms.ACT_AUDIT))
    }
}
