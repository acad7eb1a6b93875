package dev.ralmero

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

// Event screen: the header with back and edit controls, the event's details and its state,
// the goal and result, the AI review section, and the list of notes with their delete actions.
@Composable
fun EventScreen(ctx: Context, id: String, onBack: () -> Unit, onEdit: (BigEvent) -> Unit) {
    // Keyed on Unit, so ensure runs once while the screen stays in composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { EventRepo.ensure(ctx) }
    // Mode 0 is Context.MODE_PRIVATE.
    val prefs = remember { ctx.getSharedPreferences("ralmero", 0) }
    val scope = rememberCoroutineScope()
    val e = EventRepo.event(id)
    // A missing event is left through an effect keyed on id, so onBack runs once after composition
    // and not during it. The early return keeps the null event away from everything below.
    if (e == null) { LaunchedEffect(id) { onBack() }; return }
    // today is read on each recomposition, and the state and day indexes below are computed from
    // it.
    val today = LocalDate.now()
    val st = e.state(today)
    val text = remember { mutableStateOf("") }
    val aiBusy = remember { mutableStateOf(false) }
    val aiErr = remember { mutableStateOf("") }
    val askClose = remember { mutableStateOf(false) }
    val notes = EventRepo.notesOf(id)

    Column(
        Modifier.fillMaxSize().background(bg).statusBarsPadding().navigationBarsPadding().imePadding()
            .verticalScroll(rememberScrollState())
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("← назад") }
            Spacer(Modifier.weight(1f))
            Text("✎ правка", color = accentA, fontSize = 14.sp, modifier = Modifier.clickable { onEdit(e) }.padding(horizontal = 8.dp, vertical = 6.dp))
        }
        Column(Modifier.padding(horizontal = 16.dp)) {
            Text(e.title, color = fg, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // Панель состояния события
            val head = when (st) {
                "overdue" -> "Период кончился ${dayShort(e.toDay())}"
                "soon" -> "Начнётся ${dayShort(e.fromDay())}"
                "running" -> { val d = e.dayIndex(today); "День ${d ?: 1} из ${e.days()}" }
                else -> "Закрыто"
            }
            val bg0 = levelFill(e.level)
            Row(Modifier.fillMaxWidth().background(bg0, RoundedCornerShape(10.dp))
                .border(1.5.dp, if (st == "closed") Color.Transparent else fg, RoundedCornerShape(10.dp)).padding(14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(head, fontSize = 17.sp, color = fg, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text("${dayShort(e.fromDay())}–${dayShort(e.toDay())}", color = muted, fontSize = 13.sp)
            }
            // The !! follows the isNullOrBlank check, so goal is non-null here.
            if (!e.goal.isNullOrBlank()) { Spacer(Modifier.height(10.dp)); Text(e.goal!!, color = muted, fontSize = 14.sp) }
            if (!e.result.isNullOrBlank()) { Spacer(Modifier.height(10.dp)); Text("Итог: ${e.result!!}", color = ok, fontSize = 14.sp) }

            Spacer(Modifier.height(16.dp))
            Text("Что происходит", color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(value = text.value, onValueChange = { text.value = it }, modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("выбор, идея, вопрос, решение…") })
            Spacer(Modifier.height(6.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                val cas = text.value.isNotBlank()
                Text("Записать", fontSize = 15.sp, color = if (cas) accentA else muted, modifier = Modifier.clickable(enabled = cas) {
                    // The field is cleared only after the note is handed to the repo. The click is
                    // disabled while the text is blank.
                    EventRepo.addNote(ctx, id, text.value); text.value = ""
                }.padding(horizontal = 10.dp, vertical = 8.dp), fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(14.dp))
            val ai = aiBusy.value
            Text(if (ai) "🤖 Думаю…" else "🤖 Разбор ИИ", fontSize = 15.sp,
                color = if (ai) muted else accentA, fontWeight = FontWeight.Bold,
                modifier = Modifier.background(accentA.copy(alpha = 0.14f), RoundedCornerShape(10.dp))
                    .clickable(enabled = !ai && notes.isNotEmpty()) {
                        // Enabled only when no request is in flight and there is at least one
                        // note, so an empty or repeated analysis is never started. The second
                        // callback argument is ignored.
                        startServerAi(prefs, "event", e, notes, today, scope,
                            onBusy = { aiBusy.value = it },
                            onError = { aiErr.value = it }) { result, _ ->
                            scope.launch {
                                // The trimmed result is saved through Store in a coroutine on this
                                // screen's scope. The panel below shows it once e.aiText is no
                                // longer blank.
                                Store.setEventAiText(ctx, e.id, result.trim())
                            }
                        }
                    }.padding(horizontal = 14.dp, vertical = 10.dp))
            Spacer(Modifier.height(6.dp))
            Text("Наружу уходят название, период и ТЕКСТ ЗАПИСЕЙ этого события. Другие события, дела и дневник не отправляются.",
                color = muted, fontSize = 11.sp)
            if (notes.isEmpty()) { Spacer(Modifier.height(4.dp)); Text("Разбирать пока нечего — сначала записи.", color = muted, fontSize = 12.sp) }
            if (aiErr.value.isNotBlank()) { Spacer(Modifier.height(6.dp)); Text(aiErr.value, color = warn, fontSize = 12.sp) }
            if (!e.aiText.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                Column(Modifier.fillMaxWidth().background(card, RoundedCornerShape(10.dp)).border(1.dp, rule, RoundedCornerShape(10.dp)).padding(14.dp)) {
                    Text(e.aiText, color = fg, fontSize = 14.sp)
                    Spacer(Modifier.height(6.dp))
                    // aiAt is epoch milliseconds, turned into a date in the device's default time
                    // zone.
                    Text("разбор от ${hm(e.aiAt)}, ${dayShort(Instant.ofEpochMilli(e.aiAt).atZone(ZoneId.systemDefault()).toLocalDate())}", color = muted, fontSize = 11.sp)
                }
            }

            Spacer(Modifier.height(18.dp))
            Text("Записи: ${notes.size}", color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            for (n in notes) {
                val idx = e.dayIndex(n.day())
                Column(Modifier.fillMaxWidth().padding(vertical = 5.dp).background(card, RoundedCornerShape(10.dp)).padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The "day N" prefix appears only when dayIndex gives a value for the
                        // note's day; otherwise only the date and time are shown.
                        Text((if (idx != null) "день $idx · " else "") + dayShort(n.day()) + " " + hm(n.at), color = muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
                        Text("✕", color = warn, fontSize = 15.sp, modifier = Modifier.clickable { EventRepo.trashNote(ctx, n) })
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(n.text, color = fg, fontSize = 15.sp)
                }
            }

            Spacer(Modifier.height(18.dp))
            // A closedAt of 0 marks an open event; any other value offers reopening instead.
            if (e.closedAt == 0L) {
                Text("✓ Закрыть событие", color = ok, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { askClose.value = true }.padding(vertical = 8.dp))
            } else {
                Text("↺ Вернуть в работу", color = accentA, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { EventRepo.reopen(ctx, e) }.padding(vertical = 8.dp))
            }
            Spacer(Modifier.height(30.dp))
        }
    }

    // Closing saves the result, hides the dialog, then leaves the screen. The dialog stays up
    // while askClose is true.
    if (askClose.value) CloseDialog(onClose = { askClose.value = false }, onDone = { result -> EventRepo.closeEvent(ctx, e, result); askClose.value = false; onBack() })
}
