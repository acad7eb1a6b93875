/*
 * Launches MainActivity through ActivityScenario and follows each route the home screen opens.
 * These cover onboarding with terms, the assistant opt-in and a permission wizard, the home strip
 * of current events with its menu lines and dialogs, and the full life of a big event. The
 * remaining tests cover connecting the assistant to a proxy or to a local server, the
 * subscription's trial, quota and paid states, and voice dictation. State flows through the
 * "ralmero" shared preferences, the repositories, and the AiStub and SiteStub servers. launch
 * marks onboarding and the wizard as done unless ready is false, so most tests start straight at
 * home.
 */
package dev.ralmero

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.speech.RecognizerIntent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import dev.ralmero.stubs.AiStub
import dev.ralmero.stubs.SiteStub
import java.time.LocalDate
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Дела главного экрана — через экраны так, как их соединяет MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val ui = createEmptyComposeRule()
    private lateinit var ctx: Context
    /**
     * A getter, evaluated on each use, so it always follows the ctx that setUp assigned.
     */
    private val p get() = ctx.getSharedPreferences("ralmero", Context.MODE_PRIVATE)
    private val today = LocalDate.now()

    @Before fun setUp() { ctx = freshApp(); AiStub.reset() }

    private fun launch(ready: Boolean = true, i: Intent = Intent(ctx, MainActivity::class.java)): ActivityScenario<MainActivity> {
        // commit writes synchronously, so both flags are stored before the activity starts and
        // reads them.
        if (ready) p.edit().putBoolean("onboardedV2", true).putBoolean("asstWizardDone", true).commit()
        return ActivityScenario.launch(i)
    }
    private fun node(t: String, sub: Boolean = false) = ui.onNodeWithText(t, substring = sub)
    /**
     * Scrolling throws for a node outside a scrollable container, so the attempt's failure is
     * ignored and the click still runs.
     */
    private fun tap(t: String) { runCatching { node(t).performScrollTo() }; node(t).performClick() }
    private fun see(t: String, sub: Boolean = false) = node(t, sub).assertExists()
    private fun wait(t: String, sub: Boolean = false) =
        ui.waitUntil(10_000) { ui.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Presses back through the activity's dispatcher and checks that the home screen is shown
     * again.
     */
    private fun back(s: ActivityScenario<MainActivity>) { s.onActivity { it.onBackPressedDispatcher.onBackPressed() }; see("Блокнот") }
    /**
     * Enables the assistant with consent given and points its base address at a freshly started
     * AiStub.
     */
    private fun aiOn() = p.edit().putBoolean(AiPrefs.ENABLED, true).putBoolean(AiPrefs.CONSENT, true)
        .putString(AiPrefs.BASE, AiStub.start()).commit()

    @Test fun firstLaunchOnboardingWizardThenSecondLaunchHome() {
        // Installing this package makes the wizard add an autostart step that can only be
        // confirmed on the user's word. The test expects that step at position n−1.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "com.miui.securitycenter" })
        launch(ready = false).use {
            see("Хронос"); tap("Дальше")
            // Next stays disabled until the terms are accepted.
            node("Дальше").assertIsNotEnabled()
            // Each legal heading expands to its full text, and the collapse control hides it
            // again.
            tap("Соглашение об использовании"); see(Legal.OFERTA); tap("свернуть"); node(Legal.OFERTA).assertDoesNotExist()
            tap("Как мы обращаемся с данными"); see(Legal.POLITIKA); tap("свернуть")
            tap("Прочитал и принимаю условия"); tap("Дальше")
            ui.onNode(isToggleable()).performClick(); tap("Начать с помощником")
            // Starting with the assistant does three things: it enables the assistant, records
            // consent and starts the trial.
            assertTrue(AiPrefs.enabled(p) && p.getBoolean(AiPrefs.CONSENT, false) && Sub.trialStart(p) > 0)

            // The number of steps depends on the device and the preferences, so the labels are
            // computed from Perms.steps instead of being fixed.
            val n = Perms.steps(ctx, p).size
            see("Шаг 1 из $n")
            ui.onAllNodes(hasClickAction())[0].performClick()      // кнопка «выдать» шага
            // The step's grant button opens a system settings screen.
            assertTrue(shadowOf(ctx as android.app.Application).nextStartedActivity.action!!.startsWith("android.settings"))
            // From step 1, n−2 taps reach step n−1. With n = 5, for example, three taps go from
            // step 1 to step 4, the autostart step.
            repeat(n - 2) { tap("Дальше →") }
            see("Шаг ${n - 1} из $n"); see("Автозапуск (Xiaomi)")
            ui.onAllNodes(hasClickAction())[1].performClick()      // «включил» со слов
            see("✓ отмечено с твоих слов — система не даёт это проверить")
            assertTrue(Perms.miuiAutostart(p))
            tap("Дальше →"); ui.onAllNodes(hasClickAction())[2].performClick()   // назад
            // Back returns to step n−1, then two forward taps reach the last step and Done. After
            // that the wizard flag is stored.
            see("Шаг ${n - 1} из $n"); tap("Дальше →"); tap("Готово")
            see("Блокнот"); assertTrue(Perms.wizardDone(p))
        }
        // A second launch without preset flags goes straight home, so the onboarding and wizard
        // flags set above were stored.
        launch(ready = false).use { see("Блокнот"); node("Хронос").assertDoesNotExist() }
    }

    @Test fun homeStripLinesDialogsAndBack() {
        // Dates are relative to today. Ремонт runs from yesterday to +3, so today is day 2 of 5,
        // and Отпуск starts in 2 days. Курс ended two days ago without being closed. Переезд
        // starts in 20 days, so it must not be on the strip, but it still counts toward "все
        // события: 4".
        EventRepo.add(ctx, "Ремонт", today.minusDays(1), today.plusDays(3), "red", null)
        EventRepo.add(ctx, "Отпуск", today.plusDays(2), today.plusDays(9), "green", null)
        EventRepo.add(ctx, "Курс", today.minusDays(9), today.minusDays(2), "yellow", null)
        EventRepo.add(ctx, "Переезд", today.plusDays(20), today.plusDays(25), "yellow", null)
        // The stub publishes an update, and the EX_OPEN_UPDATE extra makes the launch show the
        // update dialog first, which Потом dismisses.
        SiteStub.start(); SiteStub.publish(2, ByteArray(1000))
        launch(i = Intent(ctx, MainActivity::class.java).putExtra(EX_OPEN_UPDATE, true)).use { s ->
            wait("Новая версия: 1.2"); tap("Потом"); node("Обновление").assertDoesNotExist()
            see("идёт · день 2 из 5", true); see("начнётся через 2 дн.", true); see("период кончился, не закрыто", true)
            node("Переезд").assertDoesNotExist(); see("все события: 4")
            // The permission line depends on what Perms.criticalOk reports on this device, so
            // either text is accepted.
            see(if (Perms.criticalOk(ctx, p)) "всё выдано" else "нужно выдать разрешения")
            see("Что поставить?")
            // Each menu line must open a screen showing its marker text, and back must return home
            // before the next line is tried.
            for ((line, mark) in listOf("📅 Крупные события" to "+ новое", "💰 Деньги" to "+ трата",
                    "🔔 Проверка напоминаний" to "Сначала убедись, что сработает. Потом ставь важное.",
                    "🤖 Подключение ИИ" to "Загрузить модели", "⭐ Подписка" to "Сколько стоит")) {
                tap(line); see(mark); back(s)
            }
            tap("Ремонт"); see("День 2 из 5"); back(s)
            tap("✉ Обратная связь"); see("Что улучшить или что сломалось"); tap("Отмена")
            node("Что улучшить или что сломалось").assertDoesNotExist()
        }
    }

    @Test fun bigEventCreateNoteAiCloseReopenEditDelete() {
        aiOn()
        launch().use {
            tap("📅 Крупные события"); see("Событий пока нет.", true); tap("+ новое")
            node("Что это, одним словом").performTextInput("Переезд 2 недели")
            // The stub's answer yields a 14-day estimate, which also sets the end date.
            tap("🤖 Сколько это обычно длится"); wait("обычно занимает около 14 дн.", true); see("14 дн.")
            // Opening the start-date picker and confirming it leaves the start at today and closes
            // the picker.
            tap("с ${dayShort(today)}"); tap("Выбрать"); node("Выбрать").assertDoesNotExist()
            tap("красный"); node("Цель в одну строку (помогает ИИ давать подсказки)").performTextInput("успеть к зиме")
            tap("Создать событие")
            val e = EventRepo.events.single()
            // The 14 days are counted inclusively from today, so the event ends at today plus 13.
            assertEquals(listOf("red", "успеть к зиме", today.plusDays(13).toString()), listOf(e.level, e.goal, e.to))
            tap("Переезд 2 недели"); see("День 1 из 14")
            for (t in listOf("нашли грузчиков", "лишнее")) { node("выбор, идея, вопрос, решение…").performTextInput(t); tap("Записать") }
            see("Записи: 2")
            // The ✕ buttons follow the order of notesOf, so the repository index of "лишнее" picks
            // its delete button.
            ui.onAllNodesWithText("✕")[EventRepo.notesOf(e.id).indexOfFirst { it.text == "лишнее" }].performScrollTo().performClick()
            see("Записи: 1"); node("лишнее").assertDoesNotExist()
            // Waits on the repository's aiText, not on the screen, then checks that the same text
            // is displayed.
            tap("🤖 Разбор ИИ"); ui.waitUntil(10_000) { EventRepo.event(e.id)!!.aiText.isNotBlank() }
            see(EventRepo.event(e.id)!!.aiText)
            tap("✓ Закрыть событие"); node("Итог (необязательно)").performTextInput("переехали")
            // More than one node carries this text, so requiring a click action selects the
            // button.
            ui.onNode(hasText("Закрыть со счётом") and hasClickAction()).performClick()
            // After closing, the summary is shown, and reopening brings the close button back.
            see("✓"); tap("Переезд 2 недели"); see("Итог: переехали"); tap("↺ Вернуть в работу"); see("✓ Закрыть событие")
            tap("✎ правка"); see("Правка события"); tap("✕ Удалить событие")
            see("Событий пока нет.", true); assertNull(EventRepo.event(e.id))
        }
    }

    @Test fun aiConnectionModelsLocalAndError() {
        val url = AiStub.start()
        launch().use { s ->
            tap("🤖 Подключение ИИ"); ui.onNode(isToggleable()).performClick()
            node("Адрес прокси").performTextInput(url)
            // The stub's model list must show one model and leave out the other.
            tap("Загрузить модели"); wait("GigaChat 2 Pro"); node("GigaChat 2 Max").assertDoesNotExist()
            tap("GigaChat 2 Pro")
            // Choosing a model makes AiPrefs ready and stores the hyphenated model id, not the
            // displayed name.
            assertTrue(AiPrefs.ready(p)); assertEquals("GigaChat-2-Pro", AiPrefs.model(p))
            // Nothing listens on port 1 on loopback, so loading models there must end in the
            // connection error text.
            tap("Свой сервер"); node("Адрес сервера Ollama").performTextInput("http://127.0.0.1:1")
            tap("Загрузить модели"); wait("Не дозвонился", true)
            // Replacing the address with the stub's, instead of appending, lets the same field
            // load the local model list.
            node("Адрес сервера Ollama").performTextReplacement(url); tap("Загрузить модели"); wait("qwen2.5:3b")
            // Choosing a model from the local server switches the mode to "local".
            tap("qwen2.5:3b"); assertEquals(listOf("local", "qwen2.5:3b"), listOf(AiPrefs.mode(p), AiPrefs.model(p)))
            back(s); see("подключено")
        }
    }

    @Test fun subscriptionTrialQuotaPricesThenFreeThenPaid() {
        launch().use { s ->
            tap("⭐ Подписка"); see("Пробный период: осталось 30 дней")
            see("Помощнику осталось 20 обращений на сегодня"); see("449 ₽"); see("1188 ₽")
            back(s)
            // Moving trialStart back 31 days (31 × 86,400,000 ms) ends the trial, so the quota
            // line disappears and aiTake refuses.
            p.edit().putLong("trialStart", System.currentTimeMillis() - 31 * 86_400_000L).commit()
            tap("⭐ Подписка"); see("Пробный период кончился")
            node("Помощнику осталось", true).assertDoesNotExist(); assertFalse(Sub.aiTake(p))
            back(s)
            // Paying for 40 more days shows the paid-until line and raises the daily quota to 50.
            Sub.setPaidUntil(p, System.currentTimeMillis() + 40 * 86_400_000L)
            tap("⭐ Подписка"); see("Подписка до", true); see("Помощнику осталось 50 обращений на сегодня")
        }
    }

    @Test fun micShowsWithRecogniserAndDictationLandsInField() {
        // With no speech recognizer resolvable, the mic button is hidden.
        launch().use { see("Что поставить?"); node("🎤").assertDoesNotExist() }
        shadowOf(ctx.packageManager).addResolveInfoForIntent(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "rec"; name = "rec.Listen" } })
        launch().use { s ->
            tap("🎤")
            s.onActivity { a ->
                val sh = shadowOf(a)
                // A recognizer result is fed back to the activity. The padded, mixed-case phrase
                // must land in the field lowercased, trimmed and with single spaces.
                sh.receiveResult(sh.nextStartedActivityForResult.intent, Activity.RESULT_OK,
                    Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(" Купить   хлеб ")))
            }
            see("купить хлеб")
        }
    }
}
