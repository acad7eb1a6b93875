/*
 * Opens the money screen from MainActivity's home menu and checks each of its actions. These are
 * period totals with category shares and a per-day view, entering a spend that survives a restart,
 * editing and deleting, planning and paying, and the assistant analysis with its quota error.
 * setUp marks onboarding and the wizard done in preferences, so launching goes straight home. show
 * closes any earlier scenario before launching a new one, and tearDown closes the last.
 */
package dev.ralmero

import android.content.Context
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import dev.ralmero.stubs.AiStub
import java.time.LocalDate
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Экран «Деньги» с главного экрана: по тесту на каждое его дело. */
@RunWith(RobolectricTestRunner::class)
class MoneyScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var ctx: Context
    /**
     * Kept so that show and tearDown can close the running activity.
     */
    private var sc: ActivityScenario<MainActivity>? = null
    private val today = LocalDate.now()
    private fun noon(d: LocalDate, h: Int = 12) = d.atTime(h, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Before fun setUp() {
        ctx = freshApp(); MoneyRepo.ensure(ctx)
        Sub.prefs(ctx).edit().putBoolean("onboardedV2", true).putBoolean("asstWizardDone", true).commit()
    }
    @After fun tearDown() { sc?.close() }

    private fun show() { sc?.close(); sc = ActivityScenario.launch(MainActivity::class.java); text("💰 Деньги").performClick() }
    private fun text(s: String, sub: Boolean = true) = rule.onNodeWithText(s, substring = sub)
    /**
     * The first editable field on the spend form is the sum.
     */
    private fun sumField() = rule.onAllNodes(hasSetTextAction())[0]
    /**
     * Scrolls the scrollable container until a node containing s is composed, then returns a
     * matcher for that node.
     */
    private fun scrollTo(s: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(s, substring = true)).let { text(s) }

    @Test fun periodTotalsCategoriesAndDays() {
        // Today holds food spends of 100 ₽ and 200 ₽, transport of 100 ₽ and a 50 ₽ food plan that
        // is not counted. Last month holds 700 ₽. That gives a total of 400 ₽, with food at 300 ₽,
        // or 75%.
        MoneyRepo.addSpend(ctx, 10000, "food", noon(today, 9), "раньше")
        MoneyRepo.addSpend(ctx, 20000, "food", noon(today, 10), "позже")
        MoneyRepo.addSpend(ctx, 10000, "transport", noon(today))
        MoneyRepo.addSpend(ctx, 5000, "food", noon(today), plan = true)
        MoneyRepo.addSpend(ctx, 70000, "fun", noon(periodShift(PER_MONTH, today, -1)))
        show()
        text("Потрачено: 400 ₽").assertExists()
        text("75%", false).assertExists(); text("300 ₽", false).assertExists()
        text("🍽 Еда").performClick()
        val later = text("позже").fetchSemanticsNode().boundsInRoot.top
        // Within a category the 10:00 spend is drawn above the 09:00 one, so the newest comes
        // first.
        assertTrue(later < text("раньше").fetchSemanticsNode().boundsInRoot.top)
        text("по дням").performClick()
        rule.onAllNodesWithText(dayRu(today, today))[0].assertExists()
        text("400 ₽", false).assertExists()
        // Going back one month shows only the 700 ₽ spend.
        text("‹", false).performClick()
        text(MONTHS_RU_NOM[periodShift(PER_MONTH, today, -1).monthValue - 1]).assertExists()
        text("Потрачено: 700 ₽").assertExists()
        // Forward again, then day mode shows today. One day back is yesterday, with nothing spent.
        text("›", false).performClick(); text("день", false).performClick()
        text("сегодня, ${dayRu(today, today)}").assertExists(); text("Потрачено: 400 ₽").assertExists()
        text("‹", false).performClick()
        text("вчера, ").assertExists(); text("Потрачено: 0 ₽").assertExists()
    }

    @Test fun newSpendRefusesBadSumAndSurvivesRestart() {
        show()
        text("+ трата").performClick()
        text("Сохранить").performClick()
        // An empty sum is refused with an error, and nothing is saved.
        text("Не понял сумму").assertExists()
        // "1 234,5" is parsed as 123,450 kopecks.
        sumField().performTextInput("1 234,5")
        text("Транспорт").performClick()
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("такси")
        text("Сохранить").performClick()
        text("Потрачено: 1 234,50 ₽").assertExists()
        // After freshApp and a relaunch, the spend still shows, so it was stored and not only held
        // in memory.
        freshApp(); show()
        text("Потрачено: 1 234,50 ₽").assertExists()
        val s = MoneyRepo.spends.single()
        assertEquals(listOf(123450L, "transport", "такси", false), listOf(s.kop, s.cat, s.note, s.plan))
    }

    @Test fun editThenDelete() {
        MoneyRepo.addSpend(ctx, 50000, "food", noon(today), "кофе")
        show()
        text("🍽 Еда").performClick(); text("кофе").performClick()
        // Clearing first makes the typed 700 replace the old sum instead of being appended to it.
        sumField().performTextClearance(); sumField().performTextInput("700")
        text("👕 Одежда").performClick()
        text("Сохранить").performClick()
        text("Потрачено: 700 ₽").assertExists()
        // The spend now sits under the new category, so it is opened from there.
        text("👕 Одежда").performClick(); text("кофе").performClick()
        text("Удалить").performClick()
        text("Потрачено: 0 ₽").assertExists()
        text("кофе").assertDoesNotExist()
        // Deleting keeps the record but marks it inactive.
        assertFalse(MoneyRepo.spends.single().active)
    }

    @Test fun planAddedListedAndConfirmed() {
        // A plan three days overdue counts as nothing spent but is listed among the plans.
        MoneyRepo.addSpend(ctx, 15000, "home", noon(today.minusDays(3)), plan = true)
        show()
        text("Потрачено: 0 ₽").assertExists()
        scrollTo("+ запланировать").performClick()
        sumField().performTextInput("300")
        text("Сохранить").performClick()
        scrollTo("Еда · 300 ₽").assertExists()
        text("Дом · 150 ₽").assertExists()
        // The first "оплачено" button belongs to the overdue home plan. Paying moves it to today
        // as a real spend, so 150 ₽ is counted, while the new food plan stays dated tomorrow.
        rule.onAllNodesWithText("✓ оплачено")[0].performClick()
        text("Потрачено: 150 ₽").assertExists()
        val done = MoneyRepo.spends.single { it.cat == "home" }
        assertEquals(today, done.day()); assertFalse(done.plan)
        assertEquals(today.plusDays(1), MoneyRepo.spends.single { it.cat == "food" }.day())
    }

    @Test fun aiAnalysisAnswerKeptAndErrorShown() {
        val p = Sub.prefs(ctx)
        p.edit().putBoolean(AiPrefs.ENABLED, true).putBoolean(AiPrefs.CONSENT, true)
            .putString(AiPrefs.BASE, AiStub.start()).commit()
        // Starting the trial gives the assistant its daily requests.
        Sub.startTrialIfNeeded(p)
        AiStub.reset()
        MoneyRepo.addSpend(ctx, 25000, "food", noon(today))
        show()
        scrollTo("разобрать").performClick()
        rule.waitUntil(5000) { MoneyRepo.aiText.isNotBlank() }
        // The answer is kept in MoneyRepo.aiText, and the stub's reply is expected to begin with
        // this prefix.
        assertTrue(MoneyRepo.aiText.startsWith("Понял: «Период"))
        scrollTo("разбор от ").assertExists()
        // With the limit at 0 the stub refuses. Once the working indicator is gone, the rate-limit
        // error must be shown.
        AiStub.limit = 0
        text("разобрать").performClick()
        rule.waitUntil(5000) { !rule.onAllNodesWithText("считаю…").fetchSemanticsNodes().any() }
        text("Лимит запросов").assertExists()
        // Resets the stub so that later tests get its default behaviour.
        AiStub.reset()
    }
}
