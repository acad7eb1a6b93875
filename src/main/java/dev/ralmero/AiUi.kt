/*
 * Builds the AI connection screen as one composable that reads and writes the shared "ralmero"
 * preferences directly. Every switch flip, mode chip, address edit and model pick is saved with
 * apply() as it happens, so there is no save button. The chosen mode ("cloud" or "local") decides
 * which preference key the address field edits. Switching mode also clears the loaded model list
 * and any error. Loading models calls Ai.models in the screen's coroutine scope and then reads
 * Ai.lastModelsError. The bottom status line combines the on-screen switch state with
 * AiPrefs.ready.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import kotlinx.coroutines.launch

/**
 * Экран «Подключение ИИ»: вкл/выкл (с согласием, как в онбординге), облако или свой
 * сервер, адрес для выбранного режима и выбор модели из списка сервера.
 */
@Composable
fun AiScreen(ctx: Context, onBack: () -> Unit) {
    val p = remember { ctx.getSharedPreferences("ralmero", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    // The switch starts on only when both the enabled flag and the consent flag are stored as
    // true; if either is missing or false, it starts off.
    var on by remember { mutableStateOf(AiPrefs.enabled(p) && p.getBoolean(AiPrefs.CONSENT, false)) }
    var mode by remember { mutableStateOf(AiPrefs.mode(p)) }
    // Recomputed on every recomposition from mode, so after a mode switch the field reads and
    // writes the other key: "local" uses AiPrefs.LOCAL, any other mode AiPrefs.BASE.
    val key = if (mode == "local") AiPrefs.LOCAL else AiPrefs.BASE
    // Keyed on mode, so the field reloads the stored address of the newly chosen mode instead of
    // keeping the old text; a missing value becomes an empty string.
    var addr by remember(mode) { mutableStateOf(p.getString(key, "") ?: "") }
    var model by remember { mutableStateOf(AiPrefs.model(p)) }
    // Starts empty each time the screen opens; models are fetched only when the load button is
    // tapped.
    var models by remember { mutableStateOf(emptyList<AiModel>()) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().background(bg).statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState())
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("‹ Назад", color = accent, fontSize = 14.sp) }
            Text("Подключение ИИ", color = fg, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.padding(horizontal = 16.dp)) {
            Row(
                Modifier.fillMaxWidth().background(card, RoundedCornerShape(10.dp)).padding(horizontal = 14.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Включить умный помощник", color = fg, fontSize = 14.sp, modifier = Modifier.weight(1f))
                // Как в онбординге: включение и есть согласие, оба флага вместе.
                Switch(checked = on, onCheckedChange = {
                    on = it; p.edit().putBoolean(AiPrefs.ENABLED, it).putBoolean(AiPrefs.CONSENT, it).apply()
                })
            }
            Spacer(Modifier.height(8.dp))
            Text(Legal.SOGLASIE_AI, color = muted, fontSize = 12.sp)
            Spacer(Modifier.height(14.dp))
            Row {
                // A chip tap clears models and err, because both came from the previous mode's
                // server and would be misleading under the new one.
                for ((m, title) in listOf("cloud" to "Облако", "local" to "Свой сервер")) {
                    Text(title, color = if (mode == m) bg else fg, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.background(if (mode == m) accentA else card, RoundedCornerShape(8.dp))
                            .clickable { mode = m; models = emptyList(); err = null; p.edit().putString(AiPrefs.MODE, m).apply() }
                            .padding(horizontal = 14.dp, vertical = 8.dp))
                    Spacer(Modifier.width(8.dp))
                }
            }
            Spacer(Modifier.height(12.dp))
            // The field keeps exactly what was typed, but the stored address is trimmed, so
            // leading and trailing spaces never reach the preference.
            OutlinedTextField(
                value = addr, singleLine = true, modifier = Modifier.fillMaxWidth(),
                onValueChange = { addr = it; p.edit().putString(key, it.trim()).apply() },
                label = { Text(if (mode == "local") "Адрес сервера Ollama" else "Адрес прокси", color = muted) },
            )
            Spacer(Modifier.height(12.dp))
            Text(if (busy) "Загружаю…" else "Загрузить модели", color = bg, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth().background(if (busy) rule else accentA, RoundedCornerShape(10.dp))
                    .clickable(enabled = !busy) {
                        // busy is raised before the coroutine starts and disables the click, so a
                        // second tap cannot start a parallel load while one is running.
                        busy = true
                        scope.launch {
                            // The error is read right after the model call returns, and busy is
                            // cleared in the same step whatever the outcome.
                            models = Ai.models(p); err = Ai.lastModelsError; busy = false
                            // An empty list with no error still gets a message, so the user is not
                            // left looking at a silent blank.
                            if (err == null && models.isEmpty()) err = "Сервер не назвал ни одной модели."
                        }
                    }.padding(14.dp))
            err?.let { Text(it, color = warn, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
            Spacer(Modifier.height(10.dp))
            Text("Модель: $model", color = fg, fontSize = 14.sp)
            // Tapping a row saves its id at once; the dot and the field-coloured background appear
            // only on the row whose id equals model exactly.
            for (m in models) {
                Column(
                    Modifier.fillMaxWidth().padding(top = 6.dp)
                        .background(if (m.id == model) field else card, RoundedCornerShape(10.dp))
                        .clickable { model = m.id; p.edit().putString(AiPrefs.MODEL, m.id).apply() }.padding(12.dp)
                ) {
                    Text((if (m.id == model) "● " else "") + m.title, color = fg, fontSize = 15.sp)
                    if (m.subtitle.isNotBlank()) Text(m.subtitle, color = muted, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(12.dp))
            // Uses the local on flag rather than re-reading it. The text colour is muted whenever
            // on is true and warn when it is false, even if the setup is on but not ready.
            Text(if (on && AiPrefs.ready(p)) "Готово: запросы пойдут на этот сервер." else "Пока не подключено.",
                color = if (on) muted else warn, fontSize = 12.sp)
            Spacer(Modifier.height(30.dp))
        }
    }
}
