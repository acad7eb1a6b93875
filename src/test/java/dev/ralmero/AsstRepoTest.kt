package dev.ralmero

import android.app.AlarmManager
import android.content.Context
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Дела, рутины, группы, курсы и отметки помощника — как их зовёт сам код, с перечиткой с диска. */
@RunWith(RobolectricTestRunner::class)
class AsstRepoTest {
    private lateinit var ctx: Context
    private val today = LocalDate.now()
    private val daily = Repeat(Repeat.EVERY_DAYS)

    @Before fun setUp() { ctx = freshApp() }

    private fun ms(d: LocalDate, h: Int) = d.atTime(h, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    private fun reload() { freshApp(); AsstRepo.ensure(ctx) }
    private fun t(id: String) = AsstRepo.task(id)!!
    private fun alarms() = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms.map { it.triggerAtMs }

    @Test fun doneRollsRepeatKeepsOneTimerAndUndoneTakesItBack() {
        val d1 = today.plusDays(1)
        val rep = AsstRepo.addTask(ctx, "таблетка", ms(d1, 9), false, until = ms(d1, 9) + 1_800_000, repeat = daily)
        val one = AsstRepo.addTask(ctx, " банк ", ms(d1, 10), true)
        assertTrue(rep.alarmId > 100 && one.alarmId == rep.alarmId + 1)
        AsstRepo.doneTask(ctx, rep); AsstRepo.doneTask(ctx, one)
        reload()
        with(t(rep.id)) { assertEquals(ms(d1.plusDays(1), 9), at); assertEquals(1_800_000L, durationMs); assertTrue(active) }
        with(t(one.id)) { assertEquals(ms(d1, 10), at); assertNotNull(doneAt); assertFalse(active); assertEquals("банк", title) }
        assertEquals(setOf(rep.id to ms(d1, 9), one.id to ms(d1, 10)),
            AsstRepo.marks.map { it.refId to it.plannedAt }.toSet())

        AsstRepo.undoneOnDay(ctx, t(rep.id), d1, AsstRepo.marks.first { it.refId == rep.id })
        AsstRepo.undoneOnDay(ctx, t(one.id), d1, null)
        reload()
        assertEquals(ms(d1, 9) to ms(d1, 9) + 1_800_000, t(rep.id).let { it.at to it.until })
        assertTrue(t(one.id).active)
        assertEquals(0, AsstRepo.marks.size)
        assertEquals(one.alarmId + 1, AsstRepo.addTask(ctx, "ещё", null, false).alarmId)
    }

    @Test fun moveSnoozeRollMissedAndTrashKeepAlarmsInStep() {
        val d1 = today.plusDays(1)
        val t0 = AsstRepo.addTask(ctx, "звонок", ms(d1, 9), false, until = ms(d1, 10))
        assertTrue(ms(d1, 9) in alarms())
        AsstRepo.moveTask(ctx, t0, ms(d1, 11))
        assertEquals(ms(d1, 12), t(t0.id).until)
        assertTrue(ms(d1, 11) in alarms() && ms(d1, 9) !in alarms())
        AsstRepo.moveTask(ctx, t(t0.id), null)
        with(t(t0.id)) { assertNull(at); assertEquals(ms(d1, 12), until); assertEquals(2, moveCount) }
        val before = System.currentTimeMillis()
        AsstRepo.snoozeTask(ctx, t(t0.id), 15)
        with(t(t0.id)) { assertTrue(at!! - before in 900_000L..910_000L); assertEquals(1, snoozeCount) }
        assertFalse(AsstRepo.rollMissed(ctx, t(t0.id)))

        val rep = AsstRepo.addTask(ctx, "зарядка", ms(today.minusDays(1), 7), false, repeat = daily)
        val now = System.currentTimeMillis()
        assertTrue(AsstRepo.rollMissed(ctx, rep))
        val next = if (ms(today, 7) > now) ms(today, 7) else ms(today.plusDays(1), 7)
        assertTrue(next in alarms())
        AsstRepo.trashTask(ctx, t(rep.id))
        assertTrue(next !in alarms())
        reload()
        with(t(rep.id)) { assertEquals(next, at); assertEquals(1, moveCount); assertFalse(active) }
        assertEquals(0, AsstRepo.marks.size)
    }

    @Test fun skipAndUnskipDayMoveTheOccurrence() {
        val d1 = today.plusDays(1); val d2 = today.plusDays(2); val d3 = today.plusDays(3)
        val rep = AsstRepo.addTask(ctx, "бег", ms(d1, 8), false, until = ms(d1, 9), repeat = daily)
        assertNull(AsstRepo.skipDay(ctx, rep.copy(repeat = null), d1))
        val s = AsstRepo.skipDay(ctx, rep, d1)!!
        assertEquals(ms(d2, 8) to ms(d2, 9), s.at to s.until)
        assertTrue(ms(d2, 8) in alarms() && ms(d1, 8) !in alarms())
        val s3 = AsstRepo.skipDay(ctx, s, d3)!!
        assertEquals(ms(d2, 8), s3.at)
        assertEquals(ms(d3.plusDays(1), 8), s3.nextAt(ms(d2, 8)))
        assertEquals(s3, AsstRepo.unskipDay(ctx, s3, today))
        AsstRepo.unskipDay(ctx, s3, d1)
        reload()
        with(t(rep.id)) {
            assertEquals(ms(d1, 8) to ms(d1, 9), at to until)
            assertEquals(setOf(d3.toString()), repeat!!.skip)
        }
    }

    @Test fun routinesGroupsCoursesAndMarksSurviveReload() {
        val now = System.currentTimeMillis()
        val g = AsstRepo.addGroup(ctx, Group("g", "Утро", Schedule.Times(listOf("08:00")), 501))
        val r1 = AsstRepo.addRoutine(ctx, Routine("r1", "Вода", "water", Schedule.Interval(60, "09:00", "21:00"),
            target = 8.0, unit = "ст", step = 2.0, groupId = "g", createdAt = now, alarmId = 502))
        val r2 = AsstRepo.addRoutine(ctx, Routine("r2", "Витамин", "supplement",
            Schedule.Times(listOf("10:00"), setOf(1, 5)), createdAt = now, alarmId = 503))
        val r3 = AsstRepo.addRoutine(ctx, r2.copy(id = "r3", alarmId = 504))
        AsstRepo.addCourse(ctx, Course("c", "Курс", today.toString(), 14))
        AsstRepo.replaceCourse(ctx, AsstRepo.course("c")!!.copy(days = 21))
        AsstRepo.replaceRoutine(ctx, r2.copy(title = "Витамин D"))
        AsstRepo.pauseRoutine(ctx, AsstRepo.routine("r2")!!, now + 3_600_000)
        AsstRepo.archiveRoutine(ctx, r3)
        AsstRepo.replaceGroup(ctx, g.copy(title = "Утро!"))
        val m1 = AsstRepo.markRoutine(ctx, r1)
        AsstRepo.markRoutine(ctx, r1, 3.0); AsstRepo.markRoutine(ctx, r1, 0.0)
        AsstRepo.undoMark(ctx, AsstRepo.markRoutine(ctx, r1, 5.0))
        reload()
        assertEquals(21, AsstRepo.course("c")!!.days)
        assertEquals("Утро!", AsstRepo.group("g")!!.title)
        assertEquals(r1, AsstRepo.routine("r1"))
        assertEquals(r2.copy(title = "Витамин D", pausedUntil = now + 3_600_000), AsstRepo.routine("r2"))
        assertEquals(listOf("r1"), AsstRepo.activeRoutines(now).map { it.id })
        assertEquals(listOf("r1", "r2"), AsstRepo.activeRoutines(now + 7_200_000).map { it.id })
        assertEquals(listOf("r1"), AsstRepo.routinesOfGroup("g").map { it.id })
        assertEquals(g.schedule, AsstRepo.scheduleOf(r1))
        assertEquals(r2.schedule, AsstRepo.scheduleOf(r2))
        val d = asstDay(now)
        assertEquals(listOf(2.0, 3.0, 0.0), AsstRepo.marksOf("r1", d).map { it.value })
        assertEquals(5.0, AsstRepo.sumOf("r1", d), 0.0)
        assertEquals(2, AsstRepo.countOf("r1", d))
        assertEquals(0, AsstRepo.countOf("r1", today.minusDays(1).toString()))
        assertEquals(m1, AsstRepo.marks.first())

        // Оборванная последняя запись (тут — надгробие) отбрасывается, прежние остаются.
        val f = File(ctx.filesDir, "marks.dat")
        f.writeBytes(f.readBytes().let { it.copyOf(it.size - 3) })
        reload()
        assertEquals(listOf(2.0, 3.0, 0.0, 5.0), AsstRepo.marks.map { it.value })
    }
}
