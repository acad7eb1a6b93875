/*
 * Draws the subscription screen: a status card, a list of features that stay free, a list of
 * subscription features, three price rows and a payment section. SubScreen reads the current state
 * from Sub and passes each row to the private helpers Free, Paid and Price. Free and Paid both
 * draw through Line, so every feature row has the same layout. openUrl is the only code here that
 * leaves the screen, by launching a view intent.
 */
package dev.ralmero

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Экран «Подписка»: статус, что бесплатно, что входит в подписку, цены и кнопка оформления.
 */
@Composable
fun SubScreen(ctx: Context, onBack: () -> Unit) {
    // remember has no keys, so Sub.prefs(ctx) runs only on the first composition. A later ctx
    // passed to SubScreen does not replace p.
    val p = remember { Sub.prefs(ctx) }
    // st is not remembered, so it is read again on every recomposition. It sets the status card
    // colour and decides whether the daily counter is shown.
    val st = Sub.state(p)

    // Background comes before the status-bar and navigation-bar paddings, so the colour fills
    // behind the system bars while the content stays clear of them. The whole screen scrolls as
    // one column.
    Column(
        Modifier.fillMaxSize().background(bg).statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState())
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("‹ Назад", color = accent, fontSize = 14.sp) }
            Text("Подписка", color = fg, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }

        // The status card uses levelFill("red") only when st equals Sub.ST_FREE, and "green" for
        // every other state.
        Column(Modifier.padding(horizontal = 16.dp)) {
            // Статус
            Column(Modifier.fillMaxWidth().background(levelFill(if (st == Sub.ST_FREE) "red" else "green"), RoundedCornerShape(12.dp)).border(1.5.dp, fg, RoundedCornerShape(12.dp)).padding(16.dp)) {
                Text(Sub.statusLine(p), color = fg, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // The remaining-assistant counter is hidden in the free state.
                if (st != Sub.ST_FREE) {
                    Spacer(Modifier.height(4.dp))
                    // Sub.aiLeftToday(p) is called twice: once for the number and once to choose
                    // among the three noun forms passed to Sub.plural.
                    Text("Помощнику осталось ${Sub.aiLeftToday(p)} ${Sub.plural(Sub.aiLeftToday(p), "обращение", "обращения", "обращений")} на сегодня",
                        color = muted, fontSize = 13.sp)
                }
            }

            Spacer(Modifier.height(18.dp))
            // БЕСПЛАТНО — всегда
            Text("Остаётся бесплатным всегда", color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Free("Дела руками и календарь")
            Free("Напоминания и будильники, звук и вибро")
            Free("Шифрование записей и вход по отпечатку")
            Free("Темы, тихие часы, повторы и интервалы")

            Spacer(Modifier.height(16.dp))
            // ПОДПИСКА
            Text("Входит в подписку", color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Paid("Помощник: сказал фразой — стало делом")
            Paid("Крупные события с лентой и разбором")
            Paid("Расходы, копилка, кредиты")
            Paid("Режим дня: вода, добавки, замеры")
            Paid("Разбор ИИ по деньгам и событиям")

            Spacer(Modifier.height(20.dp))
            // ЦЕНА
            Text("Сколько стоит", color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // The per-month figures are fixed literals passed by the caller, not computed from the
            // prices. The month row passes null, so it has no per-month line.
            Price("Месяц", Sub.PRICE_MONTH, Sub.PRICE_MONTH_OLD, null)
            Price("6 месяцев", Sub.PRICE_HALF, Sub.PRICE_HALF_OLD, 41)
            Price("Год", Sub.PRICE_YEAR, Sub.PRICE_YEAR_OLD, 37)

            Spacer(Modifier.height(14.dp))
            if ("".isNotBlank()) {
                // Кнопка открывает ссылку в браузере.
                Text("Оформить подписку",
                    Modifier.fillMaxWidth().background(accentA, RoundedCornerShape(12.dp))
                        .clickable(onClick = remember(ctx) { { openUrl(ctx, "") } }).padding(vertical = 16.dp),
                    color = bg, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            } else {
                // Ссылки нет — вместо кнопки пояснение.
                Text("Оплата подключается. Пока пробный период идёт — пользуйся всем; как только оплата заработает, здесь появится кнопка.", color = muted, fontSize = 13.sp)
            }

            Spacer(Modifier.height(16.dp))
            Text("Подписка не трогает то, что уже записано: кончится — дела, напоминания и календарь останутся на месте и будут работать как работали.", color = muted, fontSize = 12.sp)
            Spacer(Modifier.height(40.dp))
        }
    }
}

/**
 * Free and Paid differ only in the mark and its colour.
 */
@Composable private fun Free(t: String) { Line("✓", ok, t) }
@Composable private fun Paid(t: String) { Line("★", accent, t) }
@Composable private fun Line(mark: String, c: Color, t: String) {
    // Alignment.Top keeps the mark level with the first line when a long feature text wraps.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        Text(mark, color = c, fontSize = 15.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.width(8.dp)); Text(t, color = fg, fontSize = 15.sp)
    }
}

@Composable
private fun Price(title: String, now: Int, old: Int, perMonth: Int?) {
    // The first padding is applied before the background, so the 4dp becomes a gap between cards
    // outside the card. The later padding sits inside the border.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).background(card, RoundedCornerShape(10.dp)).border(1.dp, rule, RoundedCornerShape(10.dp)).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the title column take the leftover width, which pushes the old and
        // current prices to the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = fg, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            if (perMonth != null) Text("$perMonth ₽ в месяц", color = muted, fontSize = 12.sp)
        }
        // The old price is drawn in the muted colour with a strikethrough, next to the bold
        // current price.
        Text("$old ₽", color = muted, fontSize = 14.sp, textDecoration = TextDecoration.LineThrough)
        Spacer(Modifier.width(10.dp))
        Text("$now ₽", color = fg, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/** Открыть ссылку в браузере. */
private fun openUrl(ctx: Context, url: String) {
    try {
        // FLAG_ACTIVITY_NEW_TASK lets the intent start from a Context that is not an Activity. Any
        // exception, such as no app to handle the URL, is swallowed, so a tap then does nothing.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {}
}
