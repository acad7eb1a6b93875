/*
 * Compose UI for events that span several days: a compact strip for one day, a list of all events,
 * a create and edit form, and a single-event screen with notes, closing and an AI review. Every
 * screen reads events and notes from EventRepo during composition and writes back through its add,
 * replace, close, reopen, trash and note calls. Screen state lives in remembered MutableState
 * holders, which plain click helpers receive and change directly. Before launching an assistant
 * coroutine in a remembered scope, both AI entry points check AiPrefs.ready and then Sub.aiTake,
 * set a busy flag and clear the old message. Picked dates pass through the Material3 date picker
 * as UTC-midnight millis, and dayShort formats the dates shown on screen.
 */
package dev.ralmero

import android.content.Context
import android.content.SharedPreferences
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Сводка событий на день: верхние события, тап на строку → onOpen, ссылка на все события. */
@Composable
fun EventStrip(day: LocalDate, onOpen: (String) -> Unit, onAll: () -> Unit) {
    // onTop decides which events the strip shows for the day. total counts every event whose
    // deletedAt is 0L, separately from that selection, and drives both the early exit and the link
    // at the bottom.
    val top = EventRepo.onTop(day)
    val total = EventRepo.events.count { it.deletedAt == 0L }
    // Nothing is drawn, not even padding, when onTop is empty and no live event exists. If onTop
    // is empty but total is positive, the column still appears, holding only the link.
    if (top.isEmpty() && total == 0) return
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        for (e in top) {
            val st = e.state(day)
            // The status line depends on the event state for the given day. Running shows the day
            // number, or 1 when dayIndex returns null; soon shows the distance to the start; any
            // other state gets the overdue wording.
            val line = when (st) {
                ST_RUNNING -> "идёт · день ${e.dayIndex(day) ?: 1} из ${e.days()}"
                ST_SOON -> {
                    // Days from the strip's day to the start: a start 3 days ahead gives n = 3 and
                    // "начнётся через 3 дн.". An n of 1 or less, including 0 or negative, gives
                    // the "tomorrow" wording.
                    val n = ChronoUnit.DAYS.between(day, e.fromDay())
                    if (n <= 1) "начнётся завтра" else "начнётся через $n дн."
                }
                else -> "период кончился, не закрыто"
            }
            // Each row is tinted by the event's level with an fg border. The remember keyed on
            // onOpen and e keeps one click lambda per event across recompositions, rebuilt only
            // when the callback or the event object changes.
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp)
                    .background(levelFill(e.level), RoundedCornerShape(10.dp))
                    .border(1.5.dp, fg, RoundedCornerShape(10.dp))
                    .clickable(onClick = remember(onOpen, e) { { onOpen(e.id) } })
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(e.title, color = fg, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(3.dp))
                    // The second line joins the status text with the event's start–end range. It
                    // uses the warn colour only in the overdue state.
                    Text("$line · ${dayShort(e.fromDay())}–${dayShort(e.toDay())}",
                        color = if (st == ST_OVERDUE) warn else muted, fontSize = 13.sp)
                }
                Text("›", color = muted, fontSize = 20.sp)
            }
        }
        // The link appears only when more live events exist than the strip shows; for example, 2
        // shown out of 5 gives "все события: 5".
        if (total > top.size) {
            Text("все события: $total", color = muted, fontSize = 13.sp,
                modifier = Modifier.clickable(onClick = onAll).padding(vertical = 6.dp))
        }
    }
}

// Список всех длительных событий; закрытые помечаются галочкой.
@Composable
fun EventsScreen(ctx: Context, onBack: () -> Unit, onOpen: (String) -> Unit, onNew: () -> Unit) {
    // ensure runs once when the screen enters composition. The list below is read straight from
    // EventRepo during composition rather than passed in.
    LaunchedEffect(Unit) { EventRepo.ensure(ctx) }
    val today = LocalDate.now()
    // all(today) returns both open and closed events. Closed ones are told apart below by a
    // non-zero closedAt.
    val all = EventRepo.all(today)
    Column(Modifier.fillMaxSize().background(bg).statusBarsPadding().navigationBarsPadding()) {
        // Passing a lambda makes the header show the "+ новое" action; EvHead hides that action
        // when onPlus is null.
        EvHead("События", onBack, { onNew() })
        if (all.isEmpty()) {
            Text(
                "Событий пока нет.\nКрасный «+» — то, что длится днями: переезд, ремонт, курс, поездка.",
                modifier = Modifier.padding(16.dp), color = muted, fontSize = 14.sp
            )
        } else {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)
            ) {
                all.forEach { e ->
                    val closed = e.closedAt != 0L
                    // A closed event loses its level tint and border and gets a check mark. Open
                    // ones use levelFill and an fg border, as in EventStrip.
                    Column(
                        Modifier.fillMaxWidth().padding(vertical = 6.dp)
                            .background(if (closed) card else levelFill(e.level), RoundedCornerShape(10.dp))
                            .border(1.5.dp, if (closed) Color.Transparent else fg, RoundedCornerShape(10.dp))
                            .clickable { onOpen(e.id) }.padding(14.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            if (closed) { Text("✓", color = ok, fontSize = 26.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.width(10.dp)) }
                            Text(e.title, Modifier.weight(1f), color = fg, fontSize = 17.sp)
                        }
                        Spacer(Modifier.height(4.dp))
                        // The note count comes from a separate notesOf lookup for each row, on
                        // every composition.
                        Text(
                            "${dayShort(e.fromDay())}–${dayShort(e.toDay())} · ${e.days()} дн. · записей ${EventRepo.notesOf(e.id).size}",
                            color = muted, fontSize = 13.sp
                        )
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * These accessors take the MutableState holder itself, so plain non-composable click handlers can
 * read or change screen state. Writing value makes Compose recompose whatever read it.
 */
private fun readText(text: MutableState<String>): String = text.value

private fun writeText(text: MutableState<String>, s: String) {
    text.value = s
}

private fun readAiBusy(aiBusy: MutableState<Boolean>): Boolean = aiBusy.value

fun writeAiBusy(aiBusy: MutableState<Boolean>, z: Boolean) {
    aiBusy.value = z
}

private fun readAiErr(aiErr: MutableState<String>): String = aiErr.value

fun writeAiErr(aiErr: MutableState<String>, s: String) {
    aiErr.value = s
}

private fun readAskClose(askClose: MutableState<Boolean>): Boolean = askClose.value

private fun writeAskClose(askClose: MutableState<Boolean>, z: Boolean) {
    askClose.value = z
}

/**
 * Stores the field's current text as a note on event id, then clears the field. The read comes
 * before the clear, so the note gets the typed text.
 */
private fun addNoteClick(ctx: Context, id: String, text: MutableState<String>) {
    EventRepo.addNote(ctx, id, readText(text))
    writeText(text, "")
}

/**
 * Click handler for the AI review on the event screen. Refusals go to aiErr, progress to aiBusy,
 * and the request itself runs in scope.
 */
private fun askAiClick(
    prefs: SharedPreferences,
    e: BigEvent,
    notes: List<EventNote>,
    today: LocalDate,
    scope: CoroutineScope,
    aiErr: MutableState<String>,
    aiBusy: MutableState<Boolean>,
    ctx: Context,
) {
    // ready is checked before aiTake, so aiTake is not called while the assistant is not set up.
    // Each failed check only sets the message and leaves aiBusy untouched.
    if (!AiPrefs.ready(prefs)) {
        writeAiErr(aiErr, "Помощник не настроен: ключ и модель в настройках.")
        return
    }
    if (!Sub.aiTake(prefs)) {
        writeAiErr(aiErr, "На сегодня обращений к помощнику больше нет — их ${Sub.aiLimit(prefs)} в сутки.")
        return
    }
    // Busy is set and the old error cleared before the launch, so the button reads "Думаю…" and
    // stays disabled while the work is pending.
    writeAiBusy(aiBusy, true)
    writeAiErr(aiErr, "")
    // Помощнику уходит сводка события.
    val ask = eventDigest(e, notes, today)
    // The digest is built on the calling thread from the notes list captured at click time.
    // eventScreenAi receives the same aiBusy and aiErr holders, so anything it writes to them
    // shows on the screen.
    scope.launch { eventScreenAi(prefs, ask, ctx, e, aiBusy, aiErr) }
}

/**
 * Closes the event with the dialog's result line, hides the dialog, then leaves through onBack.
 * The repository write therefore happens before navigation.
 */
private fun closeClick(
    ctx: Context,
    e: BigEvent,
    onBack: () -> Unit,
    askClose: MutableState<Boolean>,
    result: String,
) {
    EventRepo.close(ctx, e, result)
    writeAskClose(askClose, false)
    onBack()
}

@Composable
private fun CloseDialog(onClose: () -> Unit, onDone: (String) -> Unit) {
    // Remembered inside the dialog, so the text starts empty each time the dialog opens: the
    // dialog leaves composition when askClose turns false, and this state is dropped with it.
    val result = remember { mutableStateOf("") }
    // Tapping outside or pressing Отмена only calls onClose and hands back no text.
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = card,
        title = { Text("Закрыть со счётом", fontSize = 16.sp) },
        text = {
            Column {
                Text("Итог — одной строкой. Можно и без него.", color = muted, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = readResult(result),
                    onValueChange = { writeResult(result, it) },
                    placeholder = { Text("Итог (необязательно)") },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            // Через onDone уходит строка итога.
            TextButton(onClick = {
                onDone(readResult(result))
            }) { Text("Закрыть со счётом") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Отмена") } },
    )
}

private fun readResult(result: MutableState<String>): String = result.value

private fun writeResult(result: MutableState<String>, s: String) {
    result.value = s
}

// ── создание / правка большого события ───────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EventCreateScreen(edit: BigEvent? = null, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("ralmero", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { EventRepo.ensure(ctx) }

    // Each field starts from the edited event when there is one, otherwise from defaults: empty
    // texts, level "yellow", and a period from today to today plus 6. Counting both ends, that
    // default period is 7 days.
    val title = remember { mutableStateOf(edit?.title ?: "") }
    val goal = remember { mutableStateOf(edit?.goal ?: "") }
    val level = remember { mutableStateOf(edit?.level ?: "yellow") }
    val from = remember { mutableStateOf(edit?.fromDay() ?: LocalDate.now()) }
    val to = remember { mutableStateOf(edit?.toDay() ?: LocalDate.now().plusDays(6)) }
    var pick by remember { mutableStateOf(0) } // 0 none, 1 from, 2 to
    val hint = remember { mutableStateOf("") }
    // busy blocks repeated duration requests and swaps the button text. hint holds the text shown
    // under the button, including the refusal reasons askAssistant writes when it cannot start.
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
            // Inclusive day count. to is clamped to from first, so an end before the start shows
            // 1; days 1 to 7 of a month give 6 + 1 = 7 дн.
            val n = ChronoUnit.DAYS.between(from.value, maxOf(to.value, from.value)) + 1
            Text("$n дн.", color = muted, fontSize = 13.sp)
        }

        Spacer(Modifier.height(8.dp))
        // оценка длительности через ИИ
        Text(if (busy.value) "🤖 считаю…" else "🤖 Сколько это обычно длится",
            color = if (busy.value) muted else accentA, fontSize = 14.sp,
            modifier = Modifier.background(accentA.copy(alpha = 0.14f), RoundedCornerShape(8.dp))
                .clickable(enabled = !busy.value && title.value.isNotBlank()) {
                    // Enabled only with a non-blank title and no request in flight. askAssistant
                    // also receives the from and to holders, not just the title.
                    askAssistant(prefs, scope, hint, busy, title, from, to)
                }.padding(horizontal = 12.dp, vertical = 8.dp))
        if (hint.value.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(hint.value, color = muted, fontSize = 12.sp)
        }

        Spacer(Modifier.height(14.dp))
        Text("Важность", color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.Top) {
            // Three fixed level keys with their labels. The key, not the label, is stored in level
            // and later saved.
            for ((lv, name) in listOf("red" to "красный", "yellow" to "жёлтый", "green" to "зелёный")) {
                LevelBox(lv, name, level.value == lv) {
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
        // Save stays disabled and greyed while the title is blank. saveEvent writes to the
        // repository and then calls onDone.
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
            // Delete trashes the edited event at once, with no confirmation, and leaves through
            // onDone.
            Text("✕ Удалить событие", color = warn, fontSize = 14.sp,
                modifier = Modifier.clickable { EventRepo.trash(ctx, edit); onDone() }.padding(vertical = 8.dp))
        }
        Spacer(Modifier.height(30.dp))
    }

    // The picker opens for whichever end pick names. Its state is remembered only while the dialog
    // is shown, so each opening starts at that end's current value.
    if (pick != 0) {
        val base = if (pick == 1) from.value else to.value
        val state = rememberDatePickerState(
            initialSelectedDateMillis = base.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        DatePickerDialog(onDismissRequest = { pick = 0 }, confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let { ms ->
                    val d = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()
                    // A null selection changes nothing but still closes the dialog, because pick
                    // is reset after the let block.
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

/**
 * Creates or updates depending on whether an event is being edited. Both branches clamp the end to
 * the start, and done runs only after the repository call.
 */
private fun saveEvent(
    current: BigEvent?, ctx: Context, done: () -> Unit,
    titleS: MutableState<String>, fromS: MutableState<LocalDate>,
    toS: MutableState<LocalDate>, levelS: MutableState<String>,
    goalS: MutableState<String>,
) {
    if (current == null) {
        // A new event gets the raw title and goal strings. The trimming and blank-to-null handling
        // below apply only to edits.
        EventRepo.add(
            ctx, titleS.value, fromS.value, maxOf(toS.value, fromS.value),
            levelS.value, goalS.value,
        )
    } else {
        // copy keeps every other field of the existing event, such as its id and closedAt. Dates
        // are stored as strings from LocalDate.toString, in yyyy-MM-dd form.
        EventRepo.replace(
            ctx, current.copy(
                title = titleS.value.trim(),
                from = fromS.value.toString(),
                to = maxOf(toS.value, fromS.value).toString(),
                level = levelS.value,
                goal = goalS.value.trim().ifBlank { null },
            ),
        )
    }
    done()
}

/**
 * Same gate order as askAiClick: ready first, then aiTake, with any refusal written into the hint.
 * On success, busy is set and the hint cleared before eventCreateScreenAi launches in scope with
 * the same holders.
 */
private fun askAssistant(
    prefs: SharedPreferences, scope: CoroutineScope,
    hintS: MutableState<String>, busyS: MutableState<Boolean>,
    titleS: MutableState<String>, fromS: MutableState<LocalDate>,
    toS: MutableState<LocalDate>,
) {
    if (!AiPrefs.ready(prefs)) {
        hintS.value = "Помощник не настроен: ключ и модель в настройках."
        return
    }
    if (!Sub.aiTake(prefs)) {
        hintS.value = "На сегодня обращений к помощнику больше нет."
        return
    }
    busyS.value = true
    hintS.value = ""
    scope.launch { eventCreateScreenAi(prefs, titleS, busyS, hintS, fromS, toS) }
}

private fun setLevelOption(option: String, levelS: MutableState<String>) { levelS.value = option }

/**
 * Shared header. onBack drives the arrow, and the "+ новое" action exists only when onPlus is
 * non-null.
 */
@Composable
private fun EvHead(title: String, onBack: () -> Unit, onPlus: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = onBack) { Text("←") }
        // Weight 1 lets the title take all the space between the back button and the optional
        // action.
        Text(
            title, color = fg, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
        )
        if (onPlus != null) {
            Text(
                "+ новое", color = accentA, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { onPlus() }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            )
        }
    }
}

/** A compact clickable chip. */
@Composable
private fun EvChip(label: String, onClick: () -> Unit) {
    Text(label, Modifier.background(card, RoundedCornerShape(8.dp))
        .border(1.dp, rule, RoundedCornerShape(8.dp)).clickable { onClick() }
        .padding(horizontal = 12.dp, vertical = 10.dp), color = fg, fontSize = 14.sp)
}

/** A bordered category box, tinted by its level — tap to choose. */
@Composable
private fun LevelBox(level: String, name: String, active: Boolean, onClick: () -> Unit) {
    val textColor = if (active) fg else muted
    // The selected box blends its level colour with card at fraction 0.62, i.e. 62% of the way
    // toward card, and gets an fg border and bold text. The other boxes use levelFill, the rule
    // border and normal weight.
    Text(name, Modifier.background(if (active) lerp(levelColor(level), card, 0.62f) else levelFill(level), RoundedCornerShape(8.dp))
        .border(1.dp, if (active) fg else rule, RoundedCornerShape(8.dp))
        .clickable { onClick() }.padding(horizontal = 12.dp, vertical = 10.dp),
        color = textColor, fontSize = 13.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
}

/** Day and month, plus a two-digit year when it is not the current year. */
fun dayShort(d: LocalDate): String {
    // Compares with today's year on every call. Day 5 of month 3 gives "05.03" in the current
    // year; in any other year, year % 100 adds a two-digit third field.
    val today = LocalDate.now()
    return if (d.year == today.year) "%02d.%02d".format(d.dayOfMonth, d.monthValue)
    else "%02d.%02d.%02d".format(d.dayOfMonth, d.monthValue, d.year % 100)
}

/** Plain-text digest of an event and up to 40 of its notes. */
private fun eventDigest(e: BigEvent, notes: List<EventNote>, today: LocalDate): String {
    val sb = StringBuilder()
    // Lines are built in a fixed order: title; period with total days; today's position, only when
    // dayIndex(today) is non-null; goal, only when non-blank; then the notes.
    sb.appendLine("Событие: ${e.title}")
    sb.appendLine("Период: ${dayShort(e.fromDay())}–${dayShort(e.toDay())}, всего ${e.days()} дн.")
    e.dayIndex(today)?.let { sb.appendLine("Сегодня: день $it из ${e.days()}") }
    if (!e.goal.isNullOrBlank()) sb.appendLine("Зачем: ${e.goal}")
    sb.appendLine("Записи (свежие сверху):")
    // take(40) keeps the first 40 notes in the order the list was passed. Each line gets a "день
    // N, " prefix only when the note's day maps to a day index.
    for (n in notes.take(40)) {
        val idx = e.dayIndex(n.day())?.let { "день $it, " } ?: ""
        sb.appendLine("- $idx${dayShort(n.day())}: ${n.text}")
    }
    return sb.toString()
}

// Event screen: the header with back and edit controls, the event's details and its state,
// the goal and result, the AI review section, and the list of notes with their delete actions.
@Composable
fun EventScreen(ctx: Context, id: String, onBack: () -> Unit, onEdit: (BigEvent) -> Unit) {
    // ensure runs once on entry. The event and its notes are read from EventRepo on every
    // composition.
    LaunchedEffect(Unit) { EventRepo.ensure(ctx) }
    val prefs = remember { ctx.getSharedPreferences("ralmero", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    val e = EventRepo.event(id)
    // A missing id sends the user back through an effect keyed on id, so onBack runs once instead
    // of on every recomposition, and nothing else is drawn.
    if (e == null) { LaunchedEffect(id) { onBack() }; return }
    val today = LocalDate.now()
    val st = e.state(today)
    // State for the note field, the AI request and the close dialog. All of it is discarded when
    // the screen leaves composition.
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
                // The headline depends on state: overdue names the end day, soon names the start
                // day, running shows the day number (1 when dayIndex is null), and any other state
                // reads "Закрыто".
                ST_OVERDUE -> "Период кончился ${dayShort(e.toDay())}"
                ST_SOON -> "Начнётся ${dayShort(e.fromDay())}"
                ST_RUNNING -> { val d = e.dayIndex(today); "День ${d ?: 1} из ${e.days()}" }
                else -> "Закрыто"
            }
            // The panel keeps its level tint even when the event is closed. Only the border turns
            // transparent, and only for ST_CLOSED.
            Row(Modifier.fillMaxWidth().background(levelFill(e.level), RoundedCornerShape(10.dp))
                .border(1.5.dp, if (st == ST_CLOSED) Color.Transparent else fg, RoundedCornerShape(10.dp)).padding(14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(head, fontSize = 17.sp, color = fg, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text("${dayShort(e.fromDay())}–${dayShort(e.toDay())}", color = muted, fontSize = 13.sp)
            }
            if (!e.goal.isNullOrBlank()) { Spacer(Modifier.height(10.dp)); Text(e.goal, color = muted, fontSize = 14.sp) }
            if (!e.result.isNullOrBlank()) { Spacer(Modifier.height(10.dp)); Text("Итог: ${e.result}", color = ok, fontSize = 14.sp) }

            Spacer(Modifier.height(16.dp))
            Text("Что происходит", color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(value = text.value, onValueChange = { text.value = it }, modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("выбор, идея, вопрос, решение…") })
            Spacer(Modifier.height(6.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                val canWrite = text.value.isNotBlank()
                // Записать is enabled only for non-blank text. The note is stored first and the
                // field cleared afterwards, the same sequence as addNoteClick.
                Text("Записать", fontSize = 15.sp, color = if (canWrite) accentA else muted, modifier = Modifier.clickable(enabled = canWrite) {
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
                        // note, so an empty or repeated analysis is never started.
                        askAiClick(prefs, e, notes, today, scope, aiErr, aiBusy, ctx)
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
                    // aiAt is shown as a time via hm and as a date converted in the device's zone,
                    // whereas the date picker uses UTC.
                    Text("разбор от ${hm(e.aiAt)}, ${dayShort(Instant.ofEpochMilli(e.aiAt).atZone(ZoneId.systemDefault()).toLocalDate())}", color = muted, fontSize = 11.sp)
                }
            }

            Spacer(Modifier.height(18.dp))
            Text("Записи: ${notes.size}", color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            for (n in notes) {
                // Notes whose day gives no index for this event show only their date and time.
                val idx = e.dayIndex(n.day())
                Column(Modifier.fillMaxWidth().padding(vertical = 5.dp).background(card, RoundedCornerShape(10.dp)).padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text((if (idx != null) "день $idx · " else "") + dayShort(n.day()) + " " + hm(n.at), color = muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
                        // A single tap deletes a note through trashNote, with no confirmation.
                        Text("✕", color = warn, fontSize = 15.sp, modifier = Modifier.clickable { EventRepo.trashNote(ctx, n) })
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(n.text, color = fg, fontSize = 15.sp)
                }
            }

            Spacer(Modifier.height(18.dp))
            // A closedAt of 0L means the event is open. An open event offers closing through the
            // dialog; a closed one reopens directly.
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

    // The dialog is composed after the Column so it overlays the screen. Confirming passes the
    // result to closeClick, which closes the event, hides the dialog and goes back.
    if (askClose.value) CloseDialog(onClose = { askClose.value = false }, onDone = { result -> closeClick(ctx, e, onBack, askClose, result) })
}
