/*
 * Robolectric tests for the rules behind the home screen: chat and model listing against the local
 * AiStub server in cloud and local modes, the wording of server refusals, when the assistant
 * counts as ready, the trial period and daily quota, which events go on top, and reading a day
 * plan from a streamed answer. Each test starts from freshApp, with both server addresses in the
 * shared preferences pointing at the stub and with the stub's token and limit reset.
 */
package dev.ralmero

import android.content.Context
import android.content.SharedPreferences
import dev.ralmero.stubs.AiStub
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Правила, на которых стоят дела главного экрана: ИИ, подписка, верх событий, разбор распорядка. */
@RunWith(RobolectricTestRunner::class)
class StartRulesTest {
    private lateinit var ctx: Context
    private lateinit var p: SharedPreferences
    private lateinit var url: String

    @Before fun setUp() {
        ctx = freshApp(); p = ctx.getSharedPreferences("ralmero", Context.MODE_PRIVATE)
        // start reuses one server for the whole run, so reset clears the token, the limit and the
        // served count left over from earlier tests.
        url = AiStub.start(); AiStub.reset()
        // The cloud and local addresses are the same stub, which tells the modes apart by request
        // path.
        p.edit().putString(AiPrefs.BASE, url).putString(AiPrefs.LOCAL, url).commit()
    }

    /**
     * Runs the call to completion and pairs its result with everything passed to the callback,
     * joined together.
     */
    private fun chat(text: String, system: String = ""): Pair<String?, String> = runBlocking {
        val sb = StringBuilder()
        Ai.chat(p, listOf(Msg("user", text)), system) { sb.append(it) } to sb.toString()
    }

    @Test fun aiStreamsBothModesAndListsModels() {
        val ask = "напомни купить молоко и хлеб на неделю вперёд"
        // The stub builds its reply from the request, so the expected text is recomputed with
        // AiStub.answer, and the first value is expected to be null.
        assertEquals(null to AiStub.answer("", ask), chat(ask))
        // The third cloud model, which the stub marks as unavailable, is expected to be left out.
        assertEquals(listOf("GigaChat-2", "GigaChat-2-Pro"), runBlocking { Ai.models(p) }.map { it.id })
        // The model name is one that AiStub.localModels contains.
        p.edit().putString(AiPrefs.MODE, "local").putString(AiPrefs.MODEL, "qwen2.5:3b").commit()
        assertEquals(null to AiStub.answer("", ask), chat(ask))
        assertEquals(AiStub.localModels, runBlocking { Ai.models(p) }.map { it.id })
        assertNull(Ai.lastModelsError)
        // Nothing listens on loopback port 1, so the listing is expected to be empty and to carry
        // an error text.
        p.edit().putString(AiPrefs.LOCAL, "http://127.0.0.1:1").commit()
        assertTrue(runBlocking { Ai.models(p) }.isEmpty())
        assertTrue(Ai.lastModelsError!!.startsWith("Не дозвонился"))
    }

    @Test fun aiNamesServerRefusals() {
        // With a fixed token set, the stub answers 401 to any other Bearer value.
        AiStub.token = "чужой"
        assertTrue(chat("привет").first!!.startsWith("Токен не подошёл. Проверь его в настройках.\n\n[HTTP 401] {"))
        assertTrue(runBlocking { Ai.models(p) }.isEmpty() && Ai.lastModelsError!!.startsWith("HTTP 401\n$url/v1/models"))
        // A limit of 0 makes the very next chat get 429.
        AiStub.token = null; AiStub.limit = 0
        assertTrue(chat("привет").first!!.startsWith("Лимит запросов исчерпан."))
        AiStub.limit = Int.MAX_VALUE
        // A model the stub marks as unavailable gets 503; an unknown one gets 404, and its server
        // message is expected as it is.
        p.edit().putString(AiPrefs.MODEL, "GigaChat-2-Max").commit()
        assertTrue(chat("привет").first!!.startsWith("Эта модель сейчас недоступна. Выбери другую.\n\n[HTTP 503]"))
        p.edit().putString(AiPrefs.MODEL, "нет-такой").commit()
        assertTrue(chat("привет").first!!.startsWith("model нет-такой not found\n\n[HTTP 404]"))
    }

    @Test fun aiReadyNeedsSwitchConsentAndAddressOfMode() {
        // ready needs both the switch and the consent; in local mode the local address must not be
        // blank, and a single space counts as blank.
        assertFalse(AiPrefs.ready(p))
        p.edit().putBoolean(AiPrefs.ENABLED, true).commit(); assertFalse(AiPrefs.ready(p))
        p.edit().putBoolean(AiPrefs.CONSENT, true).commit(); assertTrue(AiPrefs.ready(p))
        p.edit().putString(AiPrefs.MODE, "local").putString(AiPrefs.LOCAL, " ").commit(); assertFalse(AiPrefs.ready(p))
        p.edit().putString(AiPrefs.LOCAL, url).commit(); assertTrue(AiPrefs.ready(p))
        p.edit().putBoolean(AiPrefs.ENABLED, false).commit(); assertFalse(AiPrefs.ready(p))
    }

    @Test fun subTrialStartsOnceAndDailyQuota() {
        val day = 86_400_000L
        // Even before any start, the state is already trial with 30 days left.
        assertEquals(listOf(Sub.ST_TRIAL, 30), listOf(Sub.state(p), Sub.trialLeft(p)))
        // The second call keeps the first start time.
        Sub.startTrialIfNeeded(p); val t0 = Sub.trialStart(p); Sub.startTrialIfNeeded(p)
        assertEquals(t0, Sub.trialStart(p))
        // The daily quota is 20, so the 21st take is refused and 0 is left.
        repeat(20) { assertTrue(Sub.aiTake(p)) }
        assertFalse(Sub.aiTake(p)); assertEquals(0, Sub.aiLeftToday(p))
        // The raw keys aiDay and trialStart are written directly; moving the stored day to
        // yesterday brings the full quota back.
        p.edit().putString("aiDay", LocalDate.now().minusDays(1).toString()).commit()
        assertEquals(20, Sub.aiLeftToday(p))
        // A start 30 days ago plus one minute leaves less than a day, which is shown as 1 day.
        p.edit().putLong("trialStart", System.currentTimeMillis() - 30 * day + 60_000).commit()
        assertEquals("Пробный период: осталось 1 день", Sub.statusLine(p))
    }

    @Test fun onTopRunningFirstThenByStartWithinSoonDays() {
        val d = LocalDate.of(2031, 3, 10)
        // from and to are day offsets from d.
        fun ev(t: String, from: Long, to: Long) = EventRepo.add(ctx, t, d.plusDays(from), d.plusDays(to), "yellow", null)
        ev("скоро", 3, 5); ev("позже", 4, 6); ev("просрочено", -9, -2); ev("идёт2", 0, 2); ev("идёт1", -1, 1)
        EventRepo.close(ctx, ev("закрыто", -1, 1), "итог"); EventRepo.trash(ctx, ev("удалено", -1, 1))
        // Running events come first by start: идёт1 from -1 before идёт2 from 0. The rest follow
        // by start: просрочено from -9, then скоро from +3. Closed and trashed events are absent,
        // and the default window stops before позже at +4, which a window of 4 days takes in.
        assertEquals(listOf("идёт1", "идёт2", "просрочено", "скоро"), EventRepo.onTop(d).map { it.title })
        assertEquals(listOf("идёт1", "идёт2", "просрочено", "скоро", "позже"), EventRepo.onTop(d, 4).map { it.title })
    }

    @Test fun planParsesAndValidatesTheAnswer() {
        // The stub turns this into Зал 09:00–11:00, Обед at 16:00 ending at 15:00, Позвонить маме
        // at 18:30, Ерунда at 25:00 and Сериал at 23:30.
        val events = Plan.parse(AiStub.answer(Plan.system(),
            "с 9:00 до 11:00 зал, 16:00 обед до 15:00, 18:30 позвонить маме, 25:00 ерунда, 23:30 сериал"))
        val noon = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Only Зал and Позвонить маме remain: Обед ends before it starts, 25:00 is no time, and
        // 23:30 is dropped as well.
        assertEquals(listOf("Зал", "Позвонить маме"), Plan.validate(events, noon, AsstSettings()).events.map { it.title })
        // Text with no JSON parses to an empty list.
        assertTrue(Plan.parse("нет тут расписания").isEmpty())
        val open = Plan.parse("""{"events":[{"title":"Зал","start":"09:00","end":null}]}""")
        // An event with a null end keeps it null through validation.
        assertEquals(listOf(PlanEvent("Зал", "09:00", null)), Plan.validate(open, noon, AsstSettings()).events)
    }
}
