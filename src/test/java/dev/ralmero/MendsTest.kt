/*
 * Checks repository and planner rules without going through screens. Trashed tasks and spends stay
 * stored with a deletion time and drop out of totals. Old marks fold into one roll per day and
 * object, and repeating the fold changes nothing. Plan.apply turns plan events into tasks under
 * one plan id, and each permission step's fix opens its own settings screen. Several tests call
 * freshApp and ensure before asserting, so they check what the repositories load back.
 */
package dev.ralmero

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MendsTest {
    private lateinit var ctx: Context

    @Before fun setUp() { ctx = freshApp() }

    /**
     * Noon local time on a day daysAgo back, in epoch ms, so each mark falls well inside its
     * calendar day.
     */
    private fun noon(daysAgo: Long) = LocalDate.now().minusDays(daysAgo).atTime(12, 0)
        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test fun trashedTaskAndSpendStayStoredButDeleted() {
        AsstRepo.trashTask(ctx, AsstRepo.addTask(ctx, "дело", System.currentTimeMillis() + 3_600_000, false))
        // Amounts are in kopecks, so 500_00 is 500 ₽.
        MoneyRepo.trashSpend(ctx, MoneyRepo.addSpend(ctx, 500_00, "food", System.currentTimeMillis()))
        freshApp(); AsstRepo.ensure(ctx); MoneyRepo.ensure(ctx)
        val t = AsstRepo.tasks.single()
        assertTrue(t.deletedAt != 0L && !t.active)
        val s = MoneyRepo.spends.single()
        assertTrue(s.deletedAt != 0L && !s.active)
        // The trashed spend contributes nothing to today's spending.
        assertEquals(0, spentIn(LocalDate.now(), LocalDate.now()).size)
        AsstRepo.restoreTask(ctx, t)
        assertTrue(AsstRepo.tasks.single().active)
    }

    @Test fun rollupOldKeepsOneRollPerDayAndObject() {
        AsstRepo.ensure(ctx)
        var n = 0
        // The counter gives each mark a distinct id: m0, m1 and so on.
        fun mark(ref: String, at: Long, v: Double) =
            AsstRepo.addMark(ctx, Mark("m${n++}", "routine", ref, at, value = v, unit = "ст"))
        mark("r1", noon(100), 1.0); mark("r1", noon(100) + 60_000, 2.0); mark("r2", noon(100), 0.0)
        mark("r1", noon(120), 3.0); mark("r1", noon(0), 1.0)
        // Running rollupOld twice shows that rolling up data that is already rolled adds nothing.
        AsstRepo.rollupOld(ctx)
        AsstRepo.rollupOld(ctx)
        freshApp(); AsstRepo.ensure(ctx)
        val d100 = LocalDate.now().minusDays(100).toString()
        val d120 = LocalDate.now().minusDays(120).toString()
        // Expected rolls: r1 on day −100 has two marks with values 1.0 and 2.0, so 2 and 3.0. r2's
        // single zero-valued mark gives 0 and 0.0. r1 on day −120 gives 1 and 3.0.
        assertEquals(setOf(MarkRoll(d100, "r1", 2, 3.0, "ст"), MarkRoll(d100, "r2", 0, 0.0, "ст"),
            MarkRoll(d120, "r1", 1, 3.0, "ст")), AsstRepo.rolls.toSet())
        // The size check also catches duplicate rolls, which the set comparison alone would hide.
        assertEquals(3, AsstRepo.rolls.size)
        // Only today's mark stays raw, and the old ones are removed once rolled.
        assertEquals(listOf(noon(0)), AsstRepo.marks.map { it.at })
    }

    @Test fun planApplyMakesTasksUnderOnePlanId() {
        val now = LocalDate.now().atTime(8, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // The inputs are a full range, a start only, an end earlier than the start, and a time
        // that does not parse.
        val id = Plan.apply(ctx, listOf(PlanEvent("Зал", "09:00", "10:30"), PlanEvent("Банк", "11:00", null),
            PlanEvent("Обед", "13:00", "12:00"), PlanEvent("Мусор", "позже", null)), now)
        freshApp(); AsstRepo.ensure(ctx)
        val ts = Plan.tasksOf(id).sortedBy { it.at }
        // The item with the unparseable time yields no task, and the others are expected in time
        // order.
        assertEquals(listOf("Зал", "Банк", "Обед"), ts.map { it.title })
        // From 09:00 to 10:30 is 90 minutes, which is 5,400,000 ms.
        assertEquals(5_400_000L, ts[0].until!! - ts[0].at!!)
        // Both a missing end and an end earlier than the start leave until null.
        assertNull(ts[1].until); assertNull(ts[2].until)
        assertTrue(ts.none { it.important })
        assertEquals(3, AsstRepo.tasks.size)
    }

    @Test fun permStepsHandEachStepItsFix() {
        val pkg = Uri.parse("package:${ctx.packageName}")
        val screens = mapOf(
            "notif" to Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName),
            "exact" to Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkg),
            "fullscreen" to Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkg),
            "battery" to Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg))
        val pm = shadowOf(ctx.packageManager)
        // Registers a settings activity for each expected intent so every fix has something to
        // resolve to.
        for (i in screens.values) pm.addResolveInfoForIntent(i, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = i.action }
        })
        val app = shadowOf(ctx as android.app.Application)
        val steps = Perms.steps(ctx, ctx.getSharedPreferences("ralmero", 0))
        // The step keys must be exactly these four screens.
        assertEquals(screens.keys, steps.map { it.key }.toSet())
        for (s in steps) {
            s.fix!!.invoke()
            // The key serves as the assertion message, so a failure names the step that opened the
            // wrong screen.
            assertEquals(s.key, screens[s.key]!!.action, app.nextStartedActivity?.action)
        }
    }
}
