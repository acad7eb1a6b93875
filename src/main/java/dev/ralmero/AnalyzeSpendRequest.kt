/*
 * Runs one AI spending analysis as a suspend function object. It sends the digest as a single user
 * message with a fixed system prompt and concatenates the pieces passed to the callback. Then it
 * either shows the returned error or stores the trimmed text through MoneyRepo.setAi.
 */
package dev.ralmero

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Запрос ИИ-разбора трат: сводка [ask] уходит помощнику, ответ ложится в MoneyRepo. */
class AnalyzeSpendRequest(
    private val prefs: SharedPreferences,
    private val ask: String,
    private val ctx: Context,
    private val aiBusy: MutableState<Boolean>,
    private val aiErr: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val buf = StringBuilder()
        // Pieces only accumulate in buf; nothing is stored until chat returns, and a non-null
        // return value is treated as the error text.
        val err = Ai.chat(prefs, listOf(Msg("user", ask)), "Ты помощник по личным тратам. Тебе дают сводку расходов человека за период: суммы по категориям, итог прошлого периода и сумму предстоящих плановых трат. Ответь по-русски, 3–5 строк: куда уходят деньги, что изменилось к прошлому периоду, что учесть из предстоящего, и одно-два конкретных действия. Без морали и общих советов. Не придумывай цифр, которых нет в сводке.", { buf.append(it) })
        // Busy ends before the outcome is handled, so a failed request frees the button too.
        aiBusy.value = false
        // On success aiErr is left as it was; only the stored analysis changes.
        if (err != null) aiErr.value = err else MoneyRepo.setAi(ctx, buf.toString().trim())
    }
}
