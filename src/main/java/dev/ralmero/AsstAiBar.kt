/*
 * Renders a bottom chat dock: a scrolling list of exchanged messages above a one-line input with
 * an optional mic button and a send arrow. Typed or dictated text goes through send(), which adds
 * it to the talk list, lets Verbs.parse pick a command and either acts on it at once through
 * AsstRepo and Alarms or starts a coroutine for Plan or Ai. The busy flag is shared state: while a
 * coroutine runs it disables the mic and arrow and makes send() return early, so a single
 * placeholder reply stays last in talk until the coroutine swaps it for the result.
 */
package dev.ralmero

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * ИИ-строка ассистента — нижний док «чат»: команды разбирает Verbs, остальное уходит ИИ.
 */
@Composable
fun AsstAiBar(ctx: Context) {
    // Remembered once, so every later read in this composable uses the same preferences object.
    val prefs = remember { ctx.getSharedPreferences("ralmero", Context.MODE_PRIVATE) }
    // Read only when first composed, so a change to this flag elsewhere is not seen until the bar
    // leaves composition and is composed again.
    val diaryOn = remember { prefs.getBoolean("diaryModule", false) }
    // Snapshot list, so each add or removeAt recomposes the message list; Reply's first argument
    // marks a message as the user's own.
    val talk = remember { mutableStateListOf<Reply>() }
    var input by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Checked once; when false the mic button is never drawn.
    val micOk = remember { Voice.available(ctx) }
    // Dictated text replaces a blank input, otherwise it is appended after one space: input "call
    // " plus said "bank" gives "call bank".
    val listen = Voice.rememberListen { said -> input = if (input.isBlank()) said else "${input.trimEnd()} $said" }

    // Keyed on the size, so every added message scrolls to the last message; the footer item sits
    // after it at index talk.size and is not the target.
    LaunchedEffect(talk.size) { if (talk.isNotEmpty()) listState.animateScrollToItem(talk.size - 1) }
    // Id of the task added most recently from this bar; the edit and delete commands act only on
    // it, and it is lost when the bar leaves composition.
    var lastId by remember { mutableStateOf<String?>(null) }

    // Разбор введённой строки: локальные команды или запрос к ИИ.
    fun send() {
        // Blank input, or any call while a coroutine is still running, does nothing and leaves the
        // input untouched.
        val raw = input.trim()
        if (raw.isBlank() || busy) return
        // The user's line is added before parsing, so any reply lands below it.
        input = ""; talk.add(Reply(true, raw))
        // The current time and the diary flag go to the parser together with the text.
        when (val cmd = Verbs.parse(raw, System.currentTimeMillis(), diaryOn)) {
            is Cmd.AddTask -> {
                // The returned task's id is kept, so a later edit or delete command can find it.
                val t = AsstRepo.addTask(ctx, cmd.title, cmd.at, false, until = cmd.until, level = cmd.level, repeat = cmd.repeat)
                lastId = t.id
                val whenTxt = cmd.at?.let { hm(it) } ?: "без времени"
                talk.add(Reply(false, "${levelEmoji(cmd.level)} Поставил: ${cmd.title} · $whenTxt"))
            }
            is Cmd.EditLast -> {
                // A stored id whose task is gone or no longer active is handled as if nothing had
                // been added.
                val task = lastId?.let { AsstRepo.task(it) }?.takeIf { it.active }
                if (task == null) talk.add(Reply(false, "Нечего править — я тут ещё ничего не ставил."))
                else {
                    // Alarms are cancelled for the old copy of the task before its time changes.
                    Alarms.cancelTask(ctx, task)
                    // The new time comes from the parser's edit rules applied to the old time, and
                    // may be null.
                    val newAt = Verbs.applyEdit(task.at, cmd)
                    val dur = task.durationMs
                    // The end moves with the start so the span keeps its length: at 1000, duration
                    // 500, new at 3000 gives until 3500; with no new time or no duration the old
                    // end stays.
                    val newUntil = if (newAt != null && dur != null) newAt + dur else task.until
                    // Fields the command leaves null keep their old values.
                    val upd = task.copy(title = cmd.title ?: task.title, at = newAt, until = newUntil, level = cmd.level ?: task.level)
                    AsstRepo.replaceTask(ctx, upd)
                    talk.add(Reply(false, "${levelEmoji(upd.level)} Поправил: ${upd.title} · ${upd.at?.let { hm(it) } ?: "без времени"}"))
                }
            }
            is Cmd.DeleteLast -> {
                val task = lastId?.let { AsstRepo.task(it) }?.takeIf { it.active }
                if (task == null) talk.add(Reply(false, "Нечего удалять — я тут ещё ничего не ставил."))
                else { AsstRepo.trashTask(ctx, task); lastId = null; talk.add(Reply(false, "Удалил: ${task.title}")) }
            }
            is Cmd.MakePlan -> {
                // Set before the coroutine starts, so further sends are blocked at once.
                busy = true
                talk.add(Reply(false, "Разбираю распорядок…"))
                scope.launch {
                    val res = Plan.ask(prefs, cmd.text)
                    // Because busy blocks send(), the placeholder is still the last item and
                    // removing the last index drops exactly it.
                    talk.removeAt(talk.size - 1) // «Разбираю…» → итог
                    busy = false
                    when {
                        res.error != null -> talk.add(Reply(false, "Не вышло: ${res.error}"))
                        res.events.isEmpty() -> talk.add(Reply(false, "Ничего не разобрал."))
                        else -> { Plan.apply(ctx, res.events); talk.add(Reply(false, Plan.summary(res.events))) }
                    }
                }
            }
            is Cmd.Unknown -> {
                // ИИ-фоллбек; если ИИ не настроен — родной короткий hint.
                if (!AiPrefs.ready(prefs)) talk.add(Reply(false, cmd.hint))
                else {
                    busy = true
                    talk.add(Reply(false, "Думаю…"))
                    scope.launch {
                        val out = StringBuilder()
                        // Streamed chunks are collected in out and shown only after the call ends;
                        // a non-null return value is the error text.
                        val err = Ai.chat(prefs, listOf(Msg("user", cmd.raw)),
                            "Ты — помощник в ежедневнике: дела, напоминания и повторяющиеся режимы. " +
                            "Отвечай по-русски, коротко, живым языком, без пафоса и морализаторства. " +
                            "Обычный разговор поддерживай в одну-две фразы. " +
                            "Если человек хочет что-то поставить — подскажи, как сказать это приложению, например «завтра в 9 позвонить в банк» или «каждый день в 22 магний». Не выдумывай, что уже что-то поставил: ставит приложение, а не ты. " +
                            "Не давай медицинских советов и не ставь диагнозов. " +
                            "Когда человек длинно рассказывает про дело — не пересказывай его словами, а СОЖМИ. Дай ровно две строки: сначала «Дело: » и название из 2-5 слов — глагол и объект, без предлогов, без времени, без вводных; затем «Суть: » и одна короткая строка с тем, что важно помнить в момент выполнения. Время, дату и повтор называй отдельной третьей строкой «Когда: », только если человек их назвал. НИКОГДА не выбрасывай при сжатии цифры, имена, адреса, суммы и сроки — сжимай вокруг них. Если из сказанного непонятно главное — задай ОДИН короткий вопрос, а не список вопросов. Если человек просто рассуждает и дела в этом нет — не выдавливай дело из разговора.") {
                            out.append(it)
                        }
                        // Same reasoning as for the plan placeholder: while busy nothing else is
                        // appended.
                        talk.removeAt(talk.size - 1) // «Думаю…» → ответ
                        busy = false
                        val text = out.toString().trim()
                        talk.add(Reply(false, when {
                            err != null -> "Помощник не ответил: $err"
                            // An empty answer without an error falls back to the parser's own
                            // hint.
                            text.isBlank() -> cmd.hint
                            else -> text
                        }))
                    }
                }
            }
            is Cmd.Diary, is Cmd.Open -> talk.add(Reply(false, "Это делается на своём экране, сверху."))
        }
    }

    // The divider, list and footer appear only once there is at least one message; the input row
    // is always shown.
    Column(Modifier.fillMaxWidth().background(bg)) {
        if (talk.isNotEmpty()) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(rule))
            // Capped at 210 dp, so a long conversation scrolls inside the dock instead of growing
            // it.
            LazyColumn(
                Modifier.fillMaxWidth().heightIn(max = 210.dp).padding(horizontal = 12.dp, vertical = 6.dp),
                state = listState, verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // User messages align to the end in the field colour, replies to the start in the
                // rule colour.
                items(talk) { r ->
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (r.mine) Alignment.End else Alignment.Start) {
                        Box(
                            Modifier.widthIn(max = 320.dp).clip(RoundedCornerShape(10.dp))
                                .background(if (r.mine) field else rule).padding(horizontal = 12.dp, vertical = 8.dp))
                        { Text(r.text, color = fg, fontSize = 13.sp) }
                    }
                }
                item {
                    // Подвал переписки: спиннер, пока ждём ответа ИИ, и предупреждение про приватность при активном ИИ.
                    val thinking = talk.lastOrNull()?.let { !it.mine && it.text == "Думаю…" } == true
                    // The spinner matches only the chat placeholder text, so no spinner is shown
                    // while a plan is being parsed.
                    if (thinking) {
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 6.dp),
                            horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
                        ) { CircularProgressIndicator(modifier = Modifier.size(20.dp), color = accentA, strokeWidth = 2.dp) }
                    }
                    if (AiPrefs.ready(prefs)) {
                        Text(
                            "Слова уйдут серверу ИИ (${AiPrefs.base(prefs).substringAfter("//").substringBefore("/")}). Личное — не ему.",
                            color = muted.copy(alpha = 0.55f), fontSize = 10.sp,
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp, vertical = 4.dp),
                        )
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Single line with the Send IME action, so the keyboard's send key calls send()
            // directly.
            OutlinedTextField(
                value = input, onValueChange = { input = it }, modifier = Modifier.weight(1f),
                placeholder = { Text("Что поставить?", color = muted) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { send() }),
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedTextColor = fg, unfocusedTextColor = fg,
                    focusedContainerColor = field, unfocusedContainerColor = field,
                    cursorColor = accentA, focusedIndicatorColor = accentA, unfocusedIndicatorColor = rule),
            )
            if (micOk) {
                Spacer(Modifier.width(8.dp))
                // Disabled while busy, so dictation cannot change the input during a pending
                // reply.
                Text("🎤", fontSize = 20.sp, modifier = Modifier.clickable(enabled = !busy) { listen() })
            }
            Spacer(Modifier.width(10.dp))
            // Greyed and disabled while busy; the keyboard's send key stays active, but send()
            // then returns early.
            Text("→", color = if (busy) muted else accentA, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable(enabled = !busy) { send() })
        }
    }
}
