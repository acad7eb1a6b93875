/*
 * Unit tests for pure rules: schedule slots and next firing times, repeat series with end dates
 * and skipped days, course day counters, the night window, and normalization of free text into
 * times, dates and durations. Every instant comes from ms in the system time zone, in 2024 unless
 * a year is passed, so the expectations follow local wall-clock time. Nothing is shared between
 * tests, and each one builds its own values.
 */
package dev.ralmero

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Правила, на которых стоят напоминания: графики, повторы, курсы, ночь, разбор текста. */
class RulesTest {
    /**
     * Epoch milliseconds of a local wall-clock moment in the default zone; the year defaults to
     * 2024, so most cases read as month, day, hour.
     */
    private fun ms(mo: Int, d: Int, h: Int, mi: Int = 0, y: Int = 2024) =
        LocalDateTime.of(y, mo, d, h, mi).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    private fun day(d: Int) = LocalDate.of(2024, 1, d)   // 1 января 2024 — понедельник

    @Test fun scheduleTimesIntervalOnce() {
        // The unreadable "??" entry is expected to vanish and the times to come out sorted; 1 and
        // 3 act as ISO weekdays, so Monday 1 January has slots and Tuesday 2 January has none.
        val t = Schedule.Times(listOf("09:00", "07:30", "??"), setOf(1, 3))
        assertEquals(listOf(ms(1, 1, 7, 30), ms(1, 1, 9)), t.slots(day(1)))
        assertEquals(0, t.slots(day(2)).size)
        assertEquals(ms(1, 1, 9), t.next(ms(1, 1, 8)))
        // Asked at exactly 09:00, the last Monday slot is not returned again, so the next one is
        // Wednesday 07:30.
        assertEquals(ms(1, 3, 7, 30), t.next(ms(1, 1, 9)))
        // A 3-minute interval still comes out as 5-minute steps from 10:00 to 10:20, with both
        // ends included.
        assertEquals(listOf(0, 5, 10, 15, 20).map { ms(1, 1, 10, it) }, Schedule.Interval(3, "10:00", "10:20").slots(day(1)))
        // A window whose end is earlier than its start yields no slots.
        assertEquals(0, Schedule.Interval(30, "22:00", "21:00").slots(day(1)).size)
        // Once the last slot of the day at 12:00 is reached, the next one is 10:00 on the
        // following day.
        assertEquals(ms(1, 2, 10), Schedule.Interval(60, "10:00", "12:00").next(ms(1, 1, 12)))
        val once = Schedule.Once(ms(1, 2, 15))
        assertEquals(ms(1, 2, 15), once.next(ms(1, 1, 0)))
        // A one-off time is not returned again when asked from that very instant.
        assertNull(once.next(ms(1, 2, 15)))
        // The one-off shows only on its own day: no slot on 1 January and one slot on 2 January.
        assertEquals(listOf(0, 1), listOf(day(1), day(2)).map { once.slots(it).size })
    }

    @Test fun repeatEveryWeekdaysMonthDayUntilSkipCount() {
        val from = ms(1, 1, 9)
        val e2 = Repeat(Repeat.EVERY_DAYS, 2)
        // Before the series starts, next returns the start itself.
        assertEquals(from, e2.next(from, ms(1, 1, 8)))
        // Every 2 days from Monday 09:00 gives 1 January, then 3 January.
        assertEquals(ms(1, 3, 9), e2.next(from, from))
        val wk = Repeat(Repeat.WEEK_DAYS, days = setOf(6, 7))
        assertEquals(ms(1, 6, 9), wk.next(from, from))
        assertEquals(ms(1, 7, 9), wk.next(from, ms(1, 6, 9)))
        assertEquals(ms(1, 13, 9), wk.next(ms(1, 13, 9), from))   // серия ещё не началась
        val m31 = Repeat(Repeat.MONTH_DAY, days = setOf(31))
        // Day 31 is clamped to the last day of February, the 28th in 2023 and the 29th in
        // leap-year 2024, and the series returns to the 31st in March.
        assertEquals(ms(2, 28, 9, y = 2023), m31.next(ms(1, 31, 9, y = 2023), ms(1, 31, 9, y = 2023)))
        assertEquals(ms(2, 29, 9), m31.next(ms(1, 31, 9), ms(1, 31, 9)))
        assertEquals(ms(3, 31, 9), m31.next(ms(1, 31, 9), ms(2, 29, 9)))
        // The series ends on 5 January and skips the 3rd, so from 1 January it gives only the 1st
        // and the 5th.
        val lim = e2.copy(untilDay = "2024-01-05", skip = setOf("2024-01-03"))
        assertEquals(ms(1, 5, 9), lim.next(from, from))
        assertNull(lim.next(from, ms(1, 5, 9)))
        // count gives 2 with the skip, 3 for the 1st, 3rd and 5th without it, and null for a
        // series with no end.
        assertEquals(listOf(2, 3, null), listOf(lim.count(from), e2.copy(untilDay = "2024-01-05").count(from), e2.count(from)))
        // hits respects the skip set and hitsRaw ignores it; the 7th falls off the two-day step,
        // and 30 December 2023 is before the start.
        assertFalse(lim.hits(from, day(3)))
        assertTrue(lim.hitsRaw(from, day(3)))
        assertFalse(lim.hitsRaw(from, day(7)))
        assertFalse(e2.hitsRaw(from, LocalDate.of(2023, 12, 30)))
    }

    @Test fun courseDaysAndTaskOnDay() {
        // The course starts on 1 January and lasts 10 days.
        val c = Course("c", "Курс", "2024-01-01", 10)
        // dayIndex counts from 1 and is null before the start.
        assertEquals(listOf(1, 8, null), listOf(c.dayIndex(day(1)), c.dayIndex(day(8)), c.dayIndex(LocalDate.of(2023, 12, 31))))
        // Days 1 to 7 are week 1 and days 8 to 14 are week 2.
        assertEquals(listOf(1, 2, 2), listOf(c.weekIndex(day(7)), c.weekIndex(day(8)), c.weekIndex(day(14))))
        // The current day counts as left: 10 on day 1, 1 on day 10, and 0 once the course is over.
        assertEquals(listOf(10, 1, 0), listOf(c.daysLeft(day(1)), c.daysLeft(day(10)), c.daysLeft(day(15))))
        // An empty start day gives no index.
        assertNull(c.copy(startDay = "").dayIndex())
        // A daily task from 1 January 09:00 with 2 January skipped.
        val t = Task("t", "x", ms(1, 1, 9), 0, alarmId = 101, repeat = Repeat(Repeat.EVERY_DAYS, skip = setOf("2024-01-02")))
        // The task is on days of its series but not on the skipped day or before its first date.
        assertEquals(listOf(true, false, true, false), listOf(day(1), day(2), day(3), LocalDate.of(2023, 12, 31)).map { t.onDay(it) })
        // withSkipped counts the skipped day as well.
        assertTrue(t.onDay(day(2), withSkipped = true))
        // A deleted task, a task with no time, or a task with no repeat on a later day is not on
        // that day.
        assertFalse(t.copy(deletedAt = 1).onDay(day(1)))
        assertFalse(t.copy(at = null).onDay(day(1)))
        assertFalse(t.copy(repeat = null).onDay(day(3)))
    }

    @Test fun nightWindowAcrossMidnightAndNextOutsideNight() {
        // The night from 22:00 to 07:00 wraps past midnight; 23:30 and 06:59 are inside, while
        // 07:00 and 21:59 are outside.
        val s = AsstSettings(nightFrom = "22:00", nightTo = "07:00")
        assertEquals(listOf(true, true, false, false),
            listOf(ms(1, 1, 23, 30), ms(1, 1, 6, 59), ms(1, 1, 7), ms(1, 1, 21, 59)).map { inNightWindow(it, s) })
        // A night that is switched off, or one whose start equals its end, covers nothing; a
        // same-day window from 13:00 to 14:00 still counts.
        assertFalse(inNightWindow(ms(1, 1, 23), s.copy(nightOn = false)))
        assertFalse(inNightWindow(ms(1, 1, 23), s.copy(nightTo = "22:00")))
        assertTrue(inNightWindow(ms(1, 1, 13, 30), s.copy(nightFrom = "13:00", nightTo = "14:00")))
        // 06:00 falls before 07:00 and 23:30 falls after 22:00, so only 08:00 lies outside the
        // night.
        val sch = Schedule.Times(listOf("06:00", "23:30", "08:00"))
        // From midnight the first slot outside the night is 08:00; from 08:00 itself it moves to
        // 08:00 on the next day.
        assertEquals(ms(1, 1, 8), Alarms.nextOutsideNight(sch, s, ms(1, 1, 0)))
        assertEquals(ms(1, 2, 8), Alarms.nextOutsideNight(sch, s, ms(1, 1, 8)))
        // A schedule whose only slot is at night gives null.
        assertNull(Alarms.nextOutsideNight(Schedule.Times(listOf("23:00")), s, ms(1, 1, 0)))
    }

    @Test fun normWritesTimesDatesAndDurations() {
        // The fixed now is Wednesday 10 January at 10:00, so relative phrases have known results.
        val now = ms(1, 10, 10)
        // Small hours are read as afternoon (до двух gives 14:00), через adds to now (30 minutes
        // gives 10:30), durations become на N ч or мин, and a newline becomes « , ». Dates become
        // ~ДАТА markers, with ~ПОДАТА for the end of a range. A date already past, such as 5
        // January, moves to 2025, and so does a range end that falls before its start; each phrase
        // is also its own failure message.
        mapOf(
            "В семь утра встать" to "в 07:00 встать", "до двух" to "до 14:00", "пол шестого" to "17:30",
            "встреча 12 30" to "встреча 12:30", "работаю 14-19" to "работаю с 14:00 до 19:00",
            "в 9 зал" to "в 09:00 зал", "7:30 вечера" to "19:30", "в 7 утра" to "в 07:00",
            "в два часа дня" to "в 14:00", "встреча в час" to "встреча в 13:00",
            "через 30 минут" to "в 10:30", "через два часа" to "в 12:00", "через полтора часа" to "в 11:30",
            "в 10 зал на 90 минут\nпотом душ" to "в 10:00 зал на 1.5 ч , потом душ",
            "банк на 2 часа" to "банк на 2 ч", "45 минут" to "на 45 мин", "на полчаса" to "на 30 мин",
            "завтра" to "~ДАТА20240111", "5 мая" to "~ДАТА20240505", "пятого января" to "~ДАТА20250105",
            "с 15 по 20 марта" to "~ДАТА20240315 ~ПОДАТА20240320",
            "с 20 декабря по 5 января" to "~ДАТА20241220 ~ПОДАТА20250105",
        ).forEach { (said, want) -> assertEquals(said, want, Norm.normalize(said, now)) }
    }
}
