/*
 * Draws the money screen: row composables for spends, planned spends and category totals, the
 * screen itself, a digest builder for the AI and the add/edit dialog. MoneyScreen recomputes
 * everything on each recomposition from the period kind and anchor date: spends in range, their
 * total, the previous period's total, upcoming planned spends, and groupings by category and by
 * day. List sections come from item objects that receive the screen's state holders and change
 * them. Setting editing or adding opens SpendDialog, which saves through MoneyRepo and clears all
 * three flags on close. Amounts are held as Long kop values and become text only through rub.
 */
package dev.ralmero

import android.content.Context
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.ZoneId

// ── Строки ленты расходов ─────────────────────────────────────────────────

/** Трата: эмодзи и категория, заметка, сумма и день; тап → onClick. */
@Composable
fun SpendRow(s: Spend, today: LocalDate, onClick: () -> Unit) {
    // The whole row is the click target, so a tap anywhere opens the spend.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(catEmoji(s.cat), fontSize = 18.sp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(catTitle(s.cat), color = fg, fontSize = 14.sp)
            // The note line appears only when note is non-null and not blank.
            if (!s.note.isNullOrBlank()) Text(s.note, color = muted, fontSize = 12.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(rub(s.kop), color = fg, fontSize = 14.sp)
            // The day is printed relative to today by dayRu.
            Text(dayRu(s.day(), today), color = muted, fontSize = 11.sp)
        }
    }
}

/** Плановая трата; просроченный день — цветом warn; «✓ оплачено» → onConfirm. */
@Composable
fun PlanRow(s: Spend, today: LocalDate, onConfirm: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(catEmoji(s.cat), fontSize = 18.sp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(catTitle(s.cat) + " · " + rub(s.kop), color = fg, fontSize = 14.sp)
            if (!s.note.isNullOrBlank()) Text(s.note, color = muted, fontSize = 12.sp)
            // A plan day strictly before today counts as overdue and is shown in warn; a plan due
            // today stays muted.
            Text(dayRu(s.day(), today), color = if (s.day() < today) warn else muted, fontSize = 11.sp)
        }
        // Only this label is clickable, unlike SpendRow where the whole row reacts.
        Text("✓ оплачено", color = ok, fontSize = 13.sp,
            modifier = Modifier.clickable(onClick = onConfirm).padding(start = 8.dp, top = 6.dp, bottom = 6.dp))
    }
}

/** Категория за период: доля в %, сумма и знак открыто/закрыто; тап → onToggle. */
@Composable
fun CatRow(cat: String, sum: Long, share: Int, expanded: Boolean, onToggle: () -> Unit) {
    // share arrives already computed by the caller; this row only adds the percent sign.
    Row(Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(if (expanded) "▾" else "▸", color = muted, fontSize = 14.sp)
        Spacer(Modifier.width(6.dp))
        Text("${catEmoji(cat)} ${catTitle(cat)}", Modifier.weight(1f), color = fg, fontSize = 15.sp)
        Text("$share%", color = muted, fontSize = 13.sp)
        Spacer(Modifier.width(10.dp))
        Text(rub(sum), color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/** Сводка для ИИ: период, суммы по категориям, итог прошлого периода, сумма предстоящего. Заметок нет. */
fun moneyDigest(kind: String, anchor: LocalDate, items: List<Spend>, total: Long, prevTotal: Long, soon: List<Spend>): String {
    // The range comes from periodRange with the same kind and anchor the screen shows, so the
    // digest describes the visible period.
    val (from, to) = periodRange(kind, anchor)
    // Any kind other than day or week is described as a month.
    val per = when (kind) { PER_DAY -> "день"; PER_WEEK -> "неделя"; else -> "месяц" }
    val sb = StringBuilder("Период ($per): ${periodTitle(kind, anchor)}, $from – $to\nПотрачено: ${rub(total)}\nПо категориям:\n")
    // Categories are summed and sorted largest first. Each share is an integer percent of total,
    // truncated: 333 out of 1000 gives 33%. A zero total prints 0%, which also avoids dividing by
    // zero.
    items.groupBy { it.cat }.map { it.key to it.value.sumOf { s -> s.kop } }.sortedByDescending { it.second }
        .forEach { (cat, sum) -> sb.append("${catTitle(cat)}: ${rub(sum)} (${if (total > 0) 100 * sum / total else 0}%)\n") }
    sb.append("Прошлый период: ${rub(prevTotal)}\n")
    // Only the sum and count of upcoming plans are given; no names or notes.
    sb.append("Предстоит плановых: ${rub(soon.sumOf { it.kop })} (${soon.size})")
    return sb.toString()
}

// ── Экран «Деньги» ────────────────────────────────────────────────────────

@Composable
fun MoneyScreen(ctx: Context, onBack: () -> Unit) {
    // Sub.prefs supplies the preferences handed to the AI request.
    val prefs = remember { Sub.prefs(ctx) }
    val scope = rememberCoroutineScope()
    // The screen opens on the monthly view anchored on today.
    val kind = remember { mutableStateOf(PER_MONTH) }
    val anchor = remember { mutableStateOf(LocalDate.now()) }
    val byCat = remember { mutableStateOf(true) }
    // An empty string means no category is expanded.
    val openCat = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf<Spend?>(null) }
    val adding = remember { mutableStateOf(false) }
    val addPlan = remember { mutableStateOf(false) }
    val aiBusy = remember { mutableStateOf(false) }
    val aiErr = remember { mutableStateOf("") }

    // today is re-read on every recomposition, and the overdue marks and relative days follow from
    // it.
    val today = LocalDate.now()
    val (from, to) = periodRange(kind.value, anchor.value)
    val items = spentIn(from, to)
    val total = items.sumOf { it.kop }
    // The previous period is the anchor moved back one step with periodShift, then expanded by
    // periodRange with the same kind, so both totals cover periods of the same kind.
    val (pFrom, pTo) = periodRange(kind.value, periodShift(kind.value, anchor.value, -1))
    val prevTotal = spentIn(pFrom, pTo).sumOf { it.kop }
    // Upcoming plans do not depend on the period shown; they stay the same while browsing.
    val soon = upcoming()
    // Same grouping as moneyDigest, largest category first, so the screen and the AI see the same
    // order.
    val groups = items.groupBy { it.cat }.map { it.key to it.value.sumOf { s -> s.kop } }.sortedByDescending { it.second }
    // Days are listed newest first.
    val byDay = items.groupBy { it.day() }.toList().sortedByDescending { it.first }

    Column(Modifier.fillMaxSize().background(bg).statusBarsPadding().navigationBarsPadding().padding(horizontal = 12.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("‹ назад", color = accent, fontSize = 15.sp, modifier = Modifier.clickable(onClick = onBack).padding(vertical = 6.dp))
            Text("Деньги", Modifier.weight(1f).padding(start = 12.dp), color = fg, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // addPlan is cleared before opening, so this button always starts an ordinary spend.
            Text("+ трата", color = bg, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.background(accentA, RoundedCornerShape(8.dp))
                    .clickable { addPlan.value = false; adding.value = true }.padding(horizontal = 12.dp, vertical = 6.dp))
        }
        Row {
            // Switching kind keeps the anchor date but collapses any open category, because the
            // groups change with the range.
            listOf(PER_DAY to "день", PER_WEEK to "неделя", PER_MONTH to "месяц").forEach { (k, label) ->
                Text(label, color = if (kind.value == k) fg else muted, fontSize = 14.sp,
                    fontWeight = if (kind.value == k) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.clickable { kind.value = k; openCat.value = "" }.padding(end = 16.dp, top = 4.dp, bottom = 4.dp))
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The arrows move the anchor by one period of the current kind, and the whole screen
            // recomputes from the new anchor.
            Text("‹", color = accent, fontSize = 24.sp,
                modifier = Modifier.clickable { anchor.value = periodShift(kind.value, anchor.value, -1) }.padding(horizontal = 10.dp))
            Text(periodTitle(kind.value, anchor.value, today), Modifier.weight(1f), color = fg, fontSize = 16.sp)
            Text("›", color = accent, fontSize = 24.sp,
                modifier = Modifier.clickable { anchor.value = periodShift(kind.value, anchor.value, 1) }.padding(horizontal = 10.dp))
        }
        Text("Потрачено: ${rub(total)}", color = fg, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(vertical = 6.dp))
        LazyColumn(Modifier.fillMaxSize()) {
            // The items are called directly: handed over as lambdas, their Compose bridges miss.
            item { ByCategoryToggle(byCat)(this) }
            // With no spends in the period neither grouping is shown. Otherwise byCat picks
            // category groups or day groups; each item object is built once and then called for
            // every index.
            if (items.isEmpty()) item { Text("За период трат нет.", color = muted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp)) }
            else if (byCat.value) SpendCategoryItems(groups, total, items, openCat, today, editing).let { c -> items(groups.size) { c(this, it) } }
            else SpendDayItems(byDay, today, editing).let { c -> items(byDay.size) { c(this, it) } }
            item {
                Spacer(Modifier.height(14.dp))
                Text("Предстоящие" + if (soon.isEmpty()) "" else " · ${rub(soon.sumOf { it.kop })}",
                    color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            // With no upcoming plans only the add-planned-expense button is shown; otherwise the
            // plan rows come first, followed by an add button.
            if (soon.isEmpty()) item { AddPlanExpenseButton(addPlan, adding)(this) }
            else {
                SoonPlanItem(soon, today, ctx).let { c -> items(soon.size) { c(this, it) } }
                item { AddPlanButton(addPlan, adding)(this) }
            }
            // The AI item gets the same items and totals shown on screen, plus kind and anchor to
            // describe the period.
            val ai = AiAnalysisItem(prefs, items, total, prevTotal, soon, scope, ctx, aiBusy, aiErr, kind, anchor)
            item { with(ai) { invoke() } }
        }
    }
    // The dialog sits outside the Column so it overlays the screen. Its close callback clears
    // adding, addPlan and editing together, so the next opening starts fresh.
    if (adding.value || editing.value != null) {
        SpendDialog(ctx, editing.value, addPlan.value, today) {
            adding.value = false; addPlan.value = false; editing.value = null
        }
    }
}

/** Новая трата или плановая ([plan]), либо правка [edit]: сумма, категория, заметка, день плана. */
@Composable
private fun SpendDialog(ctx: Context, edit: Spend?, plan: Boolean, today: LocalDate, onClose: () -> Unit) {
    // An edited spend keeps its own plan flag; the plan argument matters only for new entries.
    val isPlan = edit?.plan ?: plan
    // Editing pre-fills the sum with rub's text minus the trailing " ₽"; a new entry starts empty.
    var sum by remember { mutableStateOf(edit?.let { rub(it.kop).removeSuffix(" ₽") } ?: "") }
    // New entries default to the "food" category.
    var cat by remember { mutableStateOf(edit?.cat ?: "food") }
    var note by remember { mutableStateOf(edit?.note ?: "") }
    // A new plan defaults to tomorrow; an edited spend starts on its own day.
    var day by remember { mutableStateOf(edit?.day() ?: today.plusDays(1)) }
    // An empty err means there is no error; any edit of the sum clears it.
    var err by remember { mutableStateOf("") }
    val colors = OutlinedTextFieldDefaults.colors(focusedTextColor = fg, unfocusedTextColor = fg,
        focusedBorderColor = accent, unfocusedBorderColor = rule, cursorColor = accent)
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = card,
        title = { Text(if (edit != null) "Трата" else if (isPlan) "Плановый расход" else "Новая трата", color = fg, fontSize = 16.sp) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(value = sum, onValueChange = { sum = it; err = "" }, singleLine = true,
                    placeholder = { Text("Сумма, ₽") }, modifier = Modifier.fillMaxWidth(), colors = colors)
                if (err.isNotBlank()) Text(err, color = warn, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                // Categories are laid out three per row; each SPEND_CATS entry destructures into
                // key, emoji and title.
                SPEND_CATS.chunked(3).forEach { row ->
                    Row {
                        row.forEach { (k, emoji, title) ->
                            Text("$emoji $title", color = if (cat == k) bg else fg, fontSize = 12.sp,
                                modifier = Modifier.padding(end = 4.dp, bottom = 4.dp)
                                    .background(if (cat == k) accent else field, RoundedCornerShape(8.dp))
                                    .clickable { cat = k }.padding(horizontal = 8.dp, vertical = 6.dp))
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = note, onValueChange = { note = it }, singleLine = true,
                    placeholder = { Text("Заметка (необязательно)") }, modifier = Modifier.fillMaxWidth(), colors = colors)
                // The day picker shows only for plans and moves one day per tap in either
                // direction, with no bound.
                if (isPlan) Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("‹", color = accent, fontSize = 22.sp, modifier = Modifier.clickable { day = day.minusDays(1) }.padding(horizontal = 10.dp))
                    Text(dayRu(day, today), color = fg, fontSize = 15.sp)
                    Text("›", color = accent, fontSize = 22.sp, modifier = Modifier.clickable { day = day.plusDays(1) }.padding(horizontal = 10.dp))
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                // An empty or unreadable sum is refused; the dialog stays open with the word.
                val kop = parseKop(sum)
                if (kop == null) { err = "Не понял сумму: например 350 или 1 234,50"; return@TextButton }
                val n = note.trim().ifBlank { null }
                // A plan is dated at noon of its day; a new spend now; an edited spend keeps its time.
                val at = if (isPlan) day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                         else edit?.at ?: System.currentTimeMillis()
                if (edit != null) MoneyRepo.replaceSpend(ctx, edit.copy(kop = kop, cat = cat, note = n, at = at))
                else MoneyRepo.addSpend(ctx, kop, cat, at, n, plan = isPlan)
                onClose()
            }) { Text("Сохранить") }
        },
        dismissButton = {
            Row {
                // Delete appears only when editing an existing spend; it goes through trashSpend
                // and then closes the dialog.
                if (edit != null) TextButton(onClick = { MoneyRepo.trashSpend(ctx, edit); onClose() }) { Text("Удалить", color = warn) }
                TextButton(onClick = onClose) { Text("Отмена") }
            }
        },
    )
}
