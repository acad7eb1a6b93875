package dev.ralmero

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

private fun addNoteClick(ctx: Context, id: String, text: MutableState<String>) {
    // The field's text goes in as typed, even when empty; the field is cleared only after addNote
    // returns.
    EventRepo.addNote(ctx, id, readText(text))
    writeText(text, "")
}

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
    // Settings are checked before Sub.aiTake, so an unconfigured assistant never reaches the
    // daily-limit check and only gets the settings message.
    if (!AiPrefs.ready(prefs)) {
        writeAiErr(aiErr, "Помощник не настроен: ключ и модель в настройках.")
        return
    }
    if (!Sub.aiTake(prefs)) {
        writeAiErr(aiErr, "На сегодня обращений к помощнику больше нет — их ${Sub.aiLimit(prefs)} в сутки.")
        return
    }
    // Busy is set and any old error cleared before the request starts, so the screen never shows a
    // stale error alongside a new request.
    writeAiBusy(aiBusy, true)
    writeAiErr(aiErr, "")
    // Помощнику уходит сводка события.
    val ask = eventDigest(e, notes, today)
    scope.launch { aiAnswer(prefs, ask, ctx, e, aiBusy, aiErr) }
}

private fun closeClick(
    ctx: Context,
    e: BigEvent,
    onBack: () -> Unit,
    askClose: MutableState<Boolean>,
    result: String,
) {
    // The event is closed first, then the dialog is hidden and the screen left, so going back
    // always follows the save.
    EventRepo.close(ctx, e, result)
    writeAskClose(askClose, false)
    onBack()
}

@Composable
private fun CloseDialog(onClose: () -> Unit, onDone: (String) -> Unit) {
    // Kept across recompositions; it starts empty each time the dialog enters composition.
    val result = remember { mutableStateOf("") }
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
