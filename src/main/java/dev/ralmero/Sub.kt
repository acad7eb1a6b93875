package dev.ralmero

import android.content.Context
import android.content.SharedPreferences

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Пробный период и платная подписка.
 *
 * Состояние хранится в SharedPreferences: момент старта триала (`trialStart`) и срок
 * оплаты (`subUntil`). Пока `trialStart` не задан, `trialLeft` = полный `TRIAL_DAYS`.
 * Когда триал и платная подписка закончились, доступ закрыт.
 */
object Sub {

    const val TRIAL_DAYS = 30L

    private const val P_UNTIL = "subUntil"
    private const val P_TRIAL_START = "trialStart"
    private const val P_AI_DAY = "aiDay"
    private const val P_AI_COUNT = "aiCount"

    // Действующие цены.
    const val PRICE_MONTH = 49
    const val PRICE_HALF = 249
    const val PRICE_YEAR = 449

    // Старые цены.
    const val PRICE_MONTH_OLD = 99
    const val PRICE_HALF_OLD = 594
    const val PRICE_YEAR_OLD = 1188

    const val ST_FREE = "free"

    const val ST_TRIAL = "trial"

    const val ST_PAID = "paid"

    // Дневные лимиты запросов к AI‑помощнику: в триале и по подписке.
    const val AI_PER_DAY_TRIAL = 20

    const val AI_PER_DAY_PAID = 50

    fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("ralmero", Context.MODE_PRIVATE)

    /** Стартует триал, если он ещё не начат. */
    fun startTrialIfNeeded(p: SharedPreferences) {
        // Zero means the trial has not started. Only the first call writes the start time, and
        // later calls never move it.
        if (p.getLong(P_TRIAL_START, 0L) == 0L) {
            p.edit().putLong(P_TRIAL_START, System.currentTimeMillis()).apply()
        }
    }

    /** Момент старта пробного периода (`0`, если ещё не стартовал). */
    fun trialStart(p: SharedPreferences): Long = p.getLong(P_TRIAL_START, 0L)

    /** Сколько полных дней пробного периода остаётся. */
    fun trialLeft(p: SharedPreferences): Int {
        val start = trialStart(p)
        if (start == 0L) return TRIAL_DAYS.toInt()
        // Integer division counts only whole 24-hour periods. After 29.9 days, passed is 29, so
        // one day is still left.
        val passed = (System.currentTimeMillis() - start) / 86_400_000L
        return (TRIAL_DAYS - passed).coerceAtLeast(0L).toInt()
    }

    /** Когда истекает платная подписка, мс; 0 = не оплачено. */
    fun paidUntil(p: SharedPreferences): Long = p.getLong(P_UNTIL, 0L)

    fun setPaidUntil(p: SharedPreferences, ms: Long) {
        p.edit().putLong(P_UNTIL, ms).apply()
    }

    /** Текущее состояние подписки. */
    fun state(p: SharedPreferences): String = when {
        // A live payment is checked before the trial, so paying during the trial switches the
        // state to paid and raises the AI limit.
        paidUntil(p) > System.currentTimeMillis() -> ST_PAID
        trialLeft(p) > 0 -> ST_TRIAL
        else -> ST_FREE
    }

    /** Доступ открыт (триал или оплачено). */
    fun open(p: SharedPreferences): Boolean = state(p) != ST_FREE

    /**
     * This is the ISO date in the device's zone, so the daily AI quota rolls over at local
     * midnight.
     */
    private fun today(): String = LocalDate.now().toString()

    /** Дневной лимит запросов к AI‑помощнику. По подписке лимит выше. */
    fun aiLimit(p: SharedPreferences): Int = if (state(p) == ST_PAID) AI_PER_DAY_PAID else AI_PER_DAY_TRIAL

    /** Сколько AI‑запросов сделано сегодня. */
    fun aiUsedToday(p: SharedPreferences): Int = if (p.getString(P_AI_DAY, "") == today()) p.getInt(P_AI_COUNT, 0) else 0

    /**
     * The value never drops below zero. For example, if 35 requests were used on a paid day and
     * the plan falls back to 20, this returns 0 rather than -15.
     */
    fun aiLeftToday(p: SharedPreferences): Int = (aiLimit(p) - aiUsedToday(p)).coerceAtLeast(0)

    /** Учесть один AI‑запрос. true — квота позволила, false — доступ закрыт или дневной лимит исчерпан. */
    fun aiTake(p: SharedPreferences): Boolean {
        // Closed access is checked first, so the free state never spends quota.
        if (!open(p)) return false
        val used = aiUsedToday(p)
        if (used >= aiLimit(p)) return false
        // Storing today's date along with the count makes the counter reset on its own, because
        // aiUsedToday returns 0 once the stored day differs.
        p.edit().putString(P_AI_DAY, today()).putInt(P_AI_COUNT, used + 1).apply()
        return true
    }

    /** Короткая строка о состоянии подписки. */
    fun statusLine(p: SharedPreferences): String = when (state(p)) {
        ST_PAID -> "Подписка до " + dayShort(Instant.ofEpochMilli(paidUntil(p)).atZone(ZoneId.systemDefault()).toLocalDate())
        ST_TRIAL -> {
            val left = trialLeft(p)
            "Пробный период: осталось $left ${plural(left, "день", "дня", "дней")}"
        }
        else -> "Пробный период кончился"
    }

    fun plural(n: Int, one: String, few: String, many: String): String = when {
        // Russian plural rules give 1 and 21 "день", 2 to 4 and 22 "дня", and 11 to 14 and 25
        // "дней".
        n % 10 == 1 && n % 100 != 11 -> one
        n % 10 in 2..4 && n % 100 !in 12..14 -> few
        else -> many
    }

}
