/*
 * Robolectric tests for three stores. The first is the encrypted conversation history, with its
 * age limit and its cap of 200 lines. The second is savings jars and loans, written to disk and
 * read back after freshApp. The third is day plans: their summary text, the reasons for dropping
 * items, and undoing one applied plan.
 */
package dev.ralmero

import android.content.Context
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Беседа с помощником, копилки и кредиты, план дня. */
@RunWith(RobolectricTestRunner::class)
class TalkMoneyPlanTest {
    private lateinit var ctx: Context

    @Before fun setUp() { ctx = freshApp() }

    @Test fun talkKeepsFreshLastTwoHundredAndClearsExpired() {
        val now = System.currentTimeMillis()
        // One minute past the TTL, so this line counts as expired.
        val old = now - TalkStore.TTL_MS - 60_000
        // One expired line plus 250 fresh ones; only the newest 200 fresh ones, l50 to l249, are
        // expected back.
        TalkStore.save(ctx, listOf(TermLine(false, "старое", at = old)) +
            List(250) { TermLine(it % 2 == 0, "l$it", undoPlanId = "p$it", at = now) })
        val got = TalkStore.load(ctx)
        assertEquals(200, got.size)
        // l50 has an even index, so mine is true, and its undoPlanId is p50.
        assertEquals(TermLine(true, "l50", "p50", null, null, now), got[0])
        assertEquals("l249", got.last().text)

        // Файл, записанный полчаса назад: протухшие реплики уходят и с диска.
        val f = File(ctx.filesDir, "talk.dat")
        // Writes talk.dat directly through Vault in a version 1 JSON layout, without
        // TalkStore.save, so that loading an existing file is what gets tested.
        fun write(vararg at: Long) = f.writeBytes(Vault.encrypt(JSONObject().put("v", 1).put("items",
            JSONArray(at.map { JSONObject().put("mine", true).put("text", "t$it").put("at", it) })).toString().toByteArray()))
        write(old, now)
        // Loading drops the expired item and rewrites the file with only the fresh one.
        assertEquals(listOf("t$now"), TalkStore.load(ctx).map { it.text })
        assertEquals(1, JSONObject(String(Vault.decrypt(f.readBytes()))).getJSONArray("items").length())
        // When every item has expired, load returns nothing and the file is deleted.
        write(old)
        assertEquals(0, TalkStore.load(ctx).size)
        assertFalse(f.exists())
    }

    @Test fun jarsAndLoansSurviveReload() {
        // The name is given with spaces around it; the reloaded jar must equal the returned one,
        // so any trimming already shows in j.
        val j = MoneyRepo.addJar(ctx, " Отпуск ", 100_000_00, "2024-12-31")
        val empty = MoneyRepo.addJar(ctx, "Пусто", 0, null)
        // 5_000_00 in and 1_500_00 out leave 3_500_00.
        MoneyRepo.jarMove(ctx, j, 5_000_00)
        MoneyRepo.jarMove(ctx, j, -1_500_00, "снял")
        assertEquals(3_500_00L, MoneyRepo.jarSum(j.id))
        MoneyRepo.closeJar(ctx, j)
        val l = MoneyRepo.addLoan(ctx, Loan("l", "Ипотека", 30_000_00, 15, leftKop = 1_000_000_00))
        MoneyRepo.replaceLoan(ctx, l.copy(leftKop = 970_000_00))
        MoneyRepo.closeLoan(ctx, MoneyRepo.loans.single())
        // freshApp clears the loaded flags, so ensure reads the files written above.
        freshApp(); MoneyRepo.ensure(ctx)
        val jar = MoneyRepo.jars.first { it.id == j.id }
        // Closing sets only closedAt, and every other field survives the reload.
        assertEquals(j.copy(closedAt = jar.closedAt), jar)
        assertTrue(jar.closedAt > 0)
        assertEquals(empty, MoneyRepo.jars.first { it.id == empty.id })
        assertEquals(3_500_00L to 0L, MoneyRepo.jarSum(j.id) to MoneyRepo.jarSum(empty.id))
        // Notes keep the order of the moves; the first move had no note.
        assertEquals(listOf(null, "снял"), MoneyRepo.jarOps.map { it.note })
        val loan = MoneyRepo.loans.single()
        assertEquals(l.copy(leftKop = 970_000_00, closedAt = loan.closedAt), loan)
        assertTrue(loan.closedAt > 0)
    }

    @Test fun planSummaryValidateAndUndoOfOnePlan() {
        val ev = { n: Int -> List(n) { PlanEvent("Зал", "09:00", null) } }
        // Russian plural rules: 1 and 21 take событие, 2 and 22 take события, and 5, 11, 12, 14
        // and 111 take событий, since 11 to 14 are exceptions.
        assertEquals(listOf("1 событие", "2 события", "5 событий", "11 событий", "12 событий", "14 событий",
            "21 событие", "22 события", "111 событий"),
            listOf(1, 2, 5, 11, 12, 14, 21, 22, 111).map { Plan.summary(ev(it)).substringBefore(" ·") })
        // An item with an end shows start–end and one without shows the start only; items are
        // joined by commas after « · ».
        assertEquals("2 события · 09:00–10:00 Зал, 11:00 Банк",
            Plan.summary(listOf(PlanEvent("Зал", "09:00", "10:00"), PlanEvent("Банк", "11:00", null))))
        // The part after the count is cut to 120 characters.
        assertEquals("21 событие · ".length + 120, Plan.summary(ev(21)).length)

        val z = ZoneId.systemDefault()
        val early = LocalDate.now().atTime(0, 1).atZone(z).toInstant().toEpochMilli()
        // Each bad item gets its own reason; the 13 valid П items start from 10:10 to 10:22, and
        // only the first 12 are kept.
        val r = Plan.validate(listOf(PlanEvent("Мусор", "потом", null), PlanEvent("Конец", "12:00", "обед"),
            PlanEvent("Назад", "13:00", "12:00"), PlanEvent("Ноль", "14:00", "14:00"), PlanEvent("Ночь", "23:30", null)) +
            List(13) { PlanEvent("П$it", "10:${10 + it}", "11:00") }, early, AsstSettings())
        assertEquals((0..11).map { "П$it" }, r.events.map { it.title })
        assertEquals(listOf("Мусор — не понял время «потом»", "Конец — не понял конец «обед»",
            "Назад — конец не позже начала", "Ноль — конец не позже начала", "Ночь — попадает в ночь",
            "П12 — сверх 12 пунктов"), r.dropped)
        val late = System.currentTimeMillis() + 2 * 86_400_000L
        // At this moment a 09:00–10:00 event counts as finished, while a 09:00 event with no end
        // stays.
        val r2 = Plan.validate(listOf(PlanEvent("Было", "09:00", "10:00"), PlanEvent("Есть", "09:00", null)), late, AsstSettings())
        assertEquals(listOf("Есть") to listOf("Было — уже закончилось"), r2.events.map { it.title } to r2.dropped)

        // Two separate plans; undoing a removes only its own task, which must still hold after a
        // reload.
        val a = Plan.apply(ctx, listOf(PlanEvent("Зал", "09:00", "10:00")), early)
        val b = Plan.apply(ctx, listOf(PlanEvent("Банк", "11:00", null)), early)
        Plan.undo(ctx, a)
        freshApp(); AsstRepo.ensure(ctx)
        assertEquals(listOf("Банк"), AsstRepo.tasks.filter { it.active }.map { it.title })
        // Plan b still lists its own task.
        assertEquals(listOf("Банк"), Plan.tasksOf(b).map { it.title })
    }
}
