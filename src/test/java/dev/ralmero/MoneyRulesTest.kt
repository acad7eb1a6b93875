/*
 * Unit tests for the money helpers that need no Android context. They cover period ranges, shifts
 * and titles at week and month edges, ruble formatting, kopeck parsing, the text digest sent to
 * the assistant, and the list of upcoming planned spends. Weeks run Monday to Sunday and amounts
 * are in kopecks.
 */
package dev.ralmero

import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.*
import org.junit.Test

/** Правила денег: периоды, рубли, сводка для ИИ, предстоящие. */
class MoneyRulesTest {
    private fun d(s: String) = LocalDate.parse(s)
    /**
     * Noon local time keeps each spend inside its day regardless of clock shifts.
     */
    private fun ms(day: LocalDate) = day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test fun periodsAtMonthAndWeekEdges() {
        val sun = d("2024-03-03")
        // A Sunday closes its week, and that week's Monday gives the same range.
        assertEquals(d("2024-02-26") to sun, periodRange(PER_WEEK, sun))
        assertEquals(d("2024-02-26") to sun, periodRange(PER_WEEK, d("2024-02-26")))
        assertEquals(d("2024-02-01") to d("2024-02-29"), periodRange(PER_MONTH, d("2024-02-15")))
        // Moving a month forward from the 31st clamps to the last day of the shorter month, here
        // the 29th of a leap-year February.
        assertEquals(d("2024-02-29"), periodShift(PER_MONTH, d("2024-01-31"), 1))
        assertEquals(d("2023-12-31"), periodShift(PER_DAY, d("2024-01-01"), -1))
        assertEquals(d("2024-02-25"), periodShift(PER_WEEK, sun, -1))
        // A week spanning two months names both, while a week inside one month names the month
        // once. The year appears only when it differs from the reference day's year, and days
        // close to the reference get a relative word.
        assertEquals("26 февраля – 3 марта", periodTitle(PER_WEEK, sun, sun))
        assertEquals("4–10 марта", periodTitle(PER_WEEK, d("2024-03-10"), sun))
        assertEquals("Декабрь 2023", periodTitle(PER_MONTH, d("2023-12-31"), sun))
        assertEquals("Март", periodTitle(PER_MONTH, sun, sun))
        assertEquals("вчера, 2 марта", periodTitle(PER_DAY, d("2024-03-02"), sun))
    }

    @Test fun rubAndParseKop() {
        // Thousands are grouped with spaces, decimals use a comma, whole rubles drop the kopecks,
        // and negatives use a minus sign.
        assertEquals("1 234,56 ₽", rub(123456))
        assertEquals("1 000 000 ₽", rub(100_000_000))
        assertEquals("−0,50 ₽", rub(-50))
        assertEquals(123456L, parseKop("1 234,56"))
        // Comma or dot both work, and a single decimal digit means tens of kopecks: 10.5 becomes
        // 1050. Spaces and ₽ are ignored.
        assertEquals(1050L, parseKop("10.5"))
        assertEquals(35000L, parseKop(" 350 ₽"))
        // Each bad input is passed as the message, so a failure names it.
        for (bad in listOf("", "  ", "abc", "1,2,3", "10,x")) assertNull(bad, parseKop(bad))
    }

    @Test fun digestLeavesNotesOut() {
        val day = d("2024-03-05")
        val items = listOf(Spend("1", 30000, "food", ms(day), "тайна"), Spend("2", 10000, "transport", ms(day), "секрет"))
        val soon = listOf(Spend("3", 5000, "home", ms(day.plusDays(2)), "план-заметка", plan = true))
        // The 300 ₽ and 100 ₽ spends give shares of 75% and 25%, and no spend note may reach the
        // digest.
        val t = moneyDigest(PER_MONTH, day, items, 40000, 12300, soon)
        for (w in listOf("Март", "Еда: 300 ₽ (75%)", "Транспорт: 100 ₽ (25%)", "123 ₽", "50 ₽")) assertTrue(w, w in t)
        for (w in listOf("тайна", "секрет", "план-заметка")) assertFalse(w, w in t)
    }

    @Test fun upcomingHoldsOverduePlansOnly() {
        val today = LocalDate.now()
        // upcoming reads the shared MoneyRepo.spends, so the list is filled directly and cleared
        // afterwards.
        MoneyRepo.spends.clear()
        MoneyRepo.spends.addAll(listOf(
            Spend("old", 1, "home", ms(today.minusDays(40)), plan = true),
            Spend("soon", 1, "home", ms(today.plusDays(3)), plan = true),
            Spend("far", 1, "home", ms(today.plusDays(31)), plan = true),
            Spend("done", 1, "home", ms(today), plan = false),
            Spend("gone", 1, "home", ms(today), plan = true, deletedAt = 1L)))
        // Overdue and near plans are kept. A plan 31 days ahead, a non-plan and a deleted plan are
        // left out.
        assertEquals(listOf("old", "soon"), upcoming().map { it.id })
        MoneyRepo.spends.clear()
    }
}
