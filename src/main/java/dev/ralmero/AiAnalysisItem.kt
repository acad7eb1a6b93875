/*
 * Shows a card in the expenses feed whose button asks an AI helper to review the current period's
 * spending, and which displays the last stored review. A tap runs onAnalyze. It clears the old
 * error, checks that the helper is configured, then checks the daily quota. It then builds a
 * digest from the period kind, anchor date, spends, totals and upcoming spends, and launches
 * AnalyzeSpendRequest in the given scope. The busy flag and error text are MutableState objects
 * owned by the caller and shared with the request, so both the card and the request drive what is
 * displayed.
 */
package dev.ralmero

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Карточка ИИ-разбора трат в ленте экрана расходов. */
class AiAnalysisItem(
    private val prefs: SharedPreferences,
    private val items: List<Spend>,
    private val total: Long,
    private val prevTotal: Long,
    private val soon: List<Spend>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val aiBusy: MutableState<Boolean>,
    private val aiErr: MutableState<String>,
    private val kind: MutableState<String>,
    private val anchor: MutableState<LocalDate>,
) {
    /**
     * Declared as an extension on LazyItemScope so it can be called inside an item block. Reading
     * aiBusy and aiErr here makes the card recompose whenever either state changes.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Spacer(Modifier.height(16.dp))
        Column(
                modifier =
                        Modifier.fillMaxWidth()
                                .background(card, RoundedCornerShape(12.dp))
                                .border(1.dp, rule, RoundedCornerShape(12.dp))
                                .padding(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                        text = "🤖 Разбор ИИ",
                        modifier = Modifier.weight(1f),
                        color = fg,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                )
                // While aiBusy is true the click handler is disabled, so a second request cannot
                // start until the flag is cleared elsewhere. The label and colour also switch to
                // show progress.
                Text(
                        text = if (aiBusy.value) "считаю…" else "разобрать",
                        modifier = Modifier.clickable(enabled = !aiBusy.value) { onAnalyze() },
                        color = if (aiBusy.value) muted else accentA,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(6.dp))
            Text(
                    "Уходит только: период, суммы по категориям, итог прошлого периода " +
                            "и сумма предстоящего. Заметки к тратам не отправляются.",
                    color = muted,
                    fontSize = 11.sp,
            )
            // The error line takes space only when the text is not blank. onAnalyze clears it at
            // the start of every tap.
            if (aiErr.value.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(aiErr.value, color = warn, fontSize = 13.sp)
            }
            // The review text and its time come from MoneyRepo rather than from this card, so a
            // stored review appears even before any tap.
            if (MoneyRepo.aiText.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Text(MoneyRepo.aiText, color = fg, fontSize = 14.sp)
                Spacer(Modifier.height(6.dp))
                Text(
                        "разбор от ${dayRu(MoneyRepo.aiAt)}, ${hm(MoneyRepo.aiAt)}",
                        color = muted,
                        fontSize = 11.sp,
                )
            }
        }
        Spacer(Modifier.height(24.dp))
    }

    private fun onAnalyze() {
        // Resetting first means a stale message from the previous attempt never sits beside a new
        // result.
        aiErr.value = ""
        // The configuration check comes before Sub.aiTake, so a tap while the helper is not set up
        // never reaches the quota call.
        if (!AiPrefs.ready(prefs)) {
            aiErr.value = "Помощник не настроен: ключ и модель в настройках."
            return
        }
        if (!Sub.aiTake(prefs)) {
            aiErr.value = "На сегодня обращений к помощнику больше нет — их ${Sub.aiLimit(prefs)} в сутки."
            return
        }
        // The busy flag is set before launching, so the button is disabled from the same tap.
        aiBusy.value = true
        // kind and anchor are read at tap time, so the digest matches the period shown when the
        // button was pressed.
        val ask =
                moneyDigest(
                        kind.value,
                        anchor.value,
                        items,
                        total,
                        prevTotal,
                        soon,
                )
        scope.launch(block = AnalyzeSpendRequest(prefs, ask, ctx, aiBusy, aiErr))
    }
}
