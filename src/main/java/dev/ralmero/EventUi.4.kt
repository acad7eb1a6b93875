package dev.ralmero

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── создание / правка большого события ───────────────────────────────────
private fun saveEvent(
    edit: BigEvent?, ctx: Context, onDone: () -> Unit,
    title: MutableState<String>, from: MutableState<LocalDate>, to: MutableState<LocalDate>,
    level: MutableState<String>, goal: MutableState<String>
) {
    // The button is already disabled for a blank title; here nothing is saved and onDone is not
    // called, so the screen stays open.
    if (title.value.isBlank()) return
    // Dates are stored as ISO yyyy-MM-dd strings from LocalDate.toString.
    val f = from.value; val t = to.value
    if (edit == null) {
        EventRepo.add(ctx, BigEvent(title.value.trim(), f.toString(), t.toString(),
            level.value, goal.value.trim()))
    } else {
        // copy keeps every other field of the edited event; only these five are replaced.
        EventRepo.update(ctx, edit.copy(title = title.value.trim(), level = level.value,
            goal = goal.value.trim(), fromIso = f.toString(), toIso = t.toString()))
    }
    onDone()
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EventCreateScreen(edit: BigEvent? = null, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("ralmero", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    // Runs once per entry into composition, because the key is Unit.
    LaunchedEffect(Unit) { EventRepo.ensure(ctx) }

    // remember has no key, so these fields keep their values if a different edit arrives while the
    // screen stays composed.
    val title = remember { mutableStateOf(edit?.title ?: "") }
    val goal = remember { mutableStateOf(edit?.goal ?: "") }
    val level = remember { mutableStateOf(edit?.level ?: "yellow") }
    val from = remember { mutableStateOf(edit?.fromDay() ?: LocalDate.now()) }
    // Today plus 6 gives a 7-day period by the inclusive count.
    val to = remember { mutableStateOf(edit?.toDay() ?: LocalDate.now().plusDays(6)) }
    var pick by remember { mutableStateOf(0) } // 0 none, 1 from, 2 to
    val hint = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(bg)
        .statusBarsPadding().navigationBarsPadding().imePadding()
        .verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        EvHead(if (edit == null) "Крупное событие" else "Правка события", onDone, null)
        Text("То, что длится днями: переезд, ремонт, курс лечения, поездка, запуск. " +
            "У него период и лента записей, а не время срабатывания.",
            color = muted, fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))

        OutlinedTextField(value = title.value, onValueChange = { title.value = it },
            placeholder = { Text("Что это, одним словом") }, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(12.dp))

        Text("Период", color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            EvChip("с ${dayShort(from.value)}") { pick = 1 }
            Spacer(Modifier.width(8.dp))
            EvChip("по ${dayShort(to.value)}") { pick = 2 }
            Spacer(Modifier.width(8.dp))
            // maxOf keeps the count at least 1 even if "to" is before "from". The count is
            // inclusive: from the 1st to the 7th gives 7 days.
            val n = ChronoUnit.DAYS.between(from.value, maxOf(to.value, from.value)) + 1
            Text("$n дн.", color = muted, fontSize = 13.sp)
        }

        Spacer(Modifier.height(8.dp))
        // оценка длительности через ИИ
        Text(if (busy.value) "🤖 считаю…" else "🤖 Сколько это обычно длится",
            color = if (busy.value) muted else accentA, fontSize = 14.sp,
            modifier = Modifier.background(accentA.copy(alpha = 0.14f), RoundedCornerShape(8.dp))
                .clickable(enabled = !busy.value && title.value.isNotBlank()) {
                    // Disabled while busy or while the title is blank, so only one estimate runs
                    // at a time.
                    estimateDuration(prefs, scope, hint, busy, title, from, to)
                }.padding(horizontal = 12.dp, vertical = 8.dp))
        if (hint.value.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(hint.value, color = muted, fontSize = 12.sp)
        }

        Spacer(Modifier.height(14.dp))
        Text("Важность", color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.Top) {
            for ((lv, name) in listOf("red" to "красный", "yellow" to "жёлтый", "green" to "зелёный")) {
                Box3(lv, name, level.value == lv) {
                    level.value = lv
                }
                Spacer(Modifier.width(8.dp))
            }
        }

        Spacer(Modifier.height(14.dp))
        Text("Зачем", color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(value = goal.value, onValueChange = { goal.value = it },
            placeholder = { Text("Цель в одну строку (помогает ИИ давать подсказки)") },
            modifier = Modifier.fillMaxWidth())

        Spacer(Modifier.height(18.dp))
        Text(if (edit == null) "Создать событие" else "Сохранить",
            modifier = Modifier.fillMaxWidth()
                .background(if (title.value.isBlank()) card else accentA, RoundedCornerShape(12.dp))
                .clickable(enabled = title.value.isNotBlank()) {
                    saveEvent(edit, ctx, onDone, title, from, to, level, goal)
                }.padding(vertical = 16.dp),
            color = if (title.value.isBlank()) muted else bg,
            fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        if (edit != null) {
            Spacer(Modifier.height(10.dp))
            Text("✕ Удалить событие", color = warn, fontSize = 14.sp,
                modifier = Modifier.clickable { EventRepo.trash(ctx, edit); onDone() }.padding(vertical = 8.dp))
        }
        Spacer(Modifier.height(30.dp))
    }

    // The dialog exists only while pick is 1 or 2; any close resets pick to 0.
    if (pick != 0) {
        val base = if (pick == 1) from.value else to.value
        val state = rememberDatePickerState(
            initialSelectedDateMillis = base.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        DatePickerDialog(onDismissRequest = { pick = 0 }, confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let { ms ->
                    val d = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()
                    if (pick == 1) {
                        from.value = d
                        if (to.value.isBefore(d)) to.value = d   // конец не раньше начала
                    } else to.value = maxOf(d, from.value)       // конец не раньше начала
                }; pick = 0
            }) { Text("Выбрать") }
        }, dismissButton = { TextButton(onClick = { pick = 0 }) { Text("Отмена") } }
        ) { DatePicker(state = state) }
    }
}

// оценить сроки отдельными днями (2–14) по подсказке ИИ
private fun estimateDuration(
    prefs: SharedPreferences, scope: CoroutineScope,
    hint: MutableState<String>, busy: MutableState<Boolean>,
    title: MutableState<String>, from: MutableState<LocalDate>, to: MutableState<LocalDate>
) {
    // Clears the previous answer so a stale hint never sits next to new dates.
    hint.value = ""
    val key = prefs.getString(Prefs.K_OKEY, "").orEmpty()
    // Without a key, no request is made and busy stays false.
    if (key.isBlank()) { hint.value = "Нужен API-ключ («личное» → связи с ИИ)."; return }
    busy.value = true
    scope.launch {
        val prompt = "Мой план: «${title.value.trim()}». Сколько дней обычно это занимает? " +
            "Назовите ОДНО число дней (целое от 2 до 14), которое я отмечу в начале. " +
            "Ответ одной короткой строкой по-русски: число и дни. Ответ на русском."
        val raw = Net.ask(key, "Ты — спокойный помощник. Пиши кратко, по-русски.",
            prompt, maxTokens = 80)
        // Reset before the early return, so the button re-enables when the request fails.
        busy.value = false
        // An empty reply counts as failure and shows Net.status instead of changing the dates.
        if (raw.isEmpty()) { hint.value = "▸ ${Net.status}"; return@launch }
        // Takes the first run of one or two digits in the reply, so "около 10 дней" gives 10 and
        // "123" gives 12.
        val n = Regex("""(\d{1,2})""").find(raw)?.groupValues?.get(1)?.toIntOrNull()
        // No number defaults to 7 days, and any number is clamped to 2..14: 30 becomes 14 and 0
        // becomes 2.
        val days = (n ?: 7).coerceIn(2, 14)
        // Overwrites both dates the user picked; the hint then tells them to adjust.
        from.value = LocalDate.now()
        // The period counts whole days inclusively, so 5 days runs from today through today+4.
        to.value = LocalDate.now().plusDays((days - 1).toLong())   // N отдельных дней начиная с сегодня
        hint.value = "▸ $raw (поставь своё число дней)"
    }
}
