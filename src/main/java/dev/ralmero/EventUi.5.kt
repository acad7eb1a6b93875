package dev.ralmero

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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

private fun saveEvent(
    current: BigEvent?, ctx: Context, done: () -> Unit,
    titleS: MutableState<String>, fromS: MutableState<LocalDate>,
    toS: MutableState<LocalDate>, levelS: MutableState<String>,
    goalS: MutableState<String>,
) {
    if (current == null) {
        // The end date is taken as the later of the two, so a saved event never ends before it
        // starts.
        EventRepo.add(
            ctx, titleS.value, fromS.value, maxOf(toS.value, fromS.value) as LocalDate,
            levelS.value, goalS.value,
        )
    } else {
        // Editing trims the title and stores a blank goal as null, and the end date is clamped as
        // in the add branch.
        EventRepo.replace(
            ctx, current.copy(
                title = titleS.value.trim(),
                from = fromS.value.toString(),
                to = (maxOf(toS.value, fromS.value) as LocalDate).toString(),
                level = levelS.value,
                goal = goalS.value.trim().ifBlank { null },
            ),
        )
    }
    done()
}

private fun askAssistant(
    prefs: SharedPreferences?, scope: CoroutineScope,
    hintS: MutableState<String>, busyS: MutableState<Boolean>,
    titleS: MutableState<String>, fromS: MutableState<LocalDate>,
    toS: MutableState<LocalDate>,
) {
    // prefs must be non-null here, or this throws.
    if (!AiPrefs.ready(prefs!!)) {
        hintS.value = "Помощник не настроен: ключ и модель в настройках."
        return
    }
    // Checked only after setup passes, so an unconfigured assistant shows the setup message
    // instead.
    if (!Sub.aiTake(prefs)) {
        hintS.value = "На сегодня обращений к помощнику больше нет."
        return
    }
    busyS.value = true
    // Clears the previous hint so a stale message isn't shown during the request.
    hintS.value = ""
    scope.launch {
        when (val out = AssistantStudy.fill(prefs, titleS.value)) {
            null -> hintS.value = "Помощник не отозвался. Попробуйте ещё раз."
            else -> {
                if (out.title.isNotBlank()) titleS.value = out.title
                if (out.windowDays in 1..365) {
                    fromS.value = LocalDate.now()
                    // The window counts today as day one, so windowDays = 7 gives today through
                    // today plus 6 days. Values outside 1..365 leave both dates unchanged.
                    toS.value = LocalDate.now().plusDays((out.windowDays - 1).toLong())
                }
                hintS.value = if (out.usedWeb)
                    "Даты заполнены по найденным в сети." else "Даты предложены по тексту события."
            }
        }
        busyS.value = false
    }
}

private fun setLevelOption(option: String, levelS: MutableState<String>) { levelS.value = option }

@Composable
private fun EvHead(title: String, onBack: () -> Unit, onPlus: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = onBack) { Text("←") }
        Text(
            title, color = fg, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
        )
        // The "+ новое" action appears only when a handler is given.
        if (onPlus != null) {
            Text(
                "+ новое", color = accentA, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { onPlus() }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            )
        }
    }
}
