/*
 * Two Compose dialogs share this code. The update dialog runs a small integer state machine: it
 * checks for a new version, moves to found, up to date or failed, and from found goes through
 * loading to ready or failed. The feedback dialog sends a message and offers the system share
 * sheet after a failed send. Each dialog keeps its state in remembered mutable state and launches
 * network work on the composition's coroutine scope. Both block dismissal while that work runs,
 * because leaving the composition cancels the scope. After a null result, Updater.lastError is
 * read to pick the failure text.
 */
package dev.ralmero

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.io.File

// ── Обновление ────────────────────────────────────────────────────────────

internal const val ST_IDLE = 0
/**
 * ST_IDLE is the state only before the check effect starts. The other constants are stored in the
 * same Int state and matched by the when blocks below.
 */
internal const val ST_CHECK = 1
internal const val ST_FRESH = 2
internal const val ST_FOUND = 3
/**
 * While in this state, the dialog ignores outside dismissal and shows no confirm button.
 */
internal const val ST_LOADING = 4
internal const val ST_READY = 5
/**
 * Both the initial check and the download can end here, with err holding the message.
 */
internal const val ST_FAIL = 6

/**
 * The dialog drives the update flow from a single state value. Body text, the confirm button and
 * the dismiss button are each chosen by a when over that value.
 */
@Composable
fun UpdateDialog(ctx: Context, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // All of these survive recomposition only. Once the dialog leaves the composition they reset,
    // and reopening it runs a fresh check.
    var state by remember { mutableStateOf(ST_IDLE) }
    var info by remember { mutableStateOf<UpdateInfo?>(null) }
    var pct by remember { mutableStateOf(0) }
    var apk by remember { mutableStateOf<File?>(null) }
    var err by remember { mutableStateOf("") }
    // The installed version code is read once and passed to the check.
    val here = remember { appVersionCode(ctx) }

    // Проверка сразу при открытии диалога
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time the dialog enters the composition.
        // Updater.check suspends until it has an answer.
        state = ST_CHECK
        val u = Updater.check(here)
        // A non-null result wins even if lastError is set. lastError is consulted only when check
        // returned null, and a null with no error means the app is already current.
        when {
            u != null -> { info = u; state = ST_FOUND }
            // lastError is read a second time here, so the elvis covers it turning null in
            // between. An empty err is later shown as the generic "Не получилось".
            Updater.lastError != null -> { err = Updater.lastError ?: ""; state = ST_FAIL }
            else -> state = ST_FRESH
        }
    }

    // Outside dismissal is refused during ST_LOADING. Closing would cancel the scope that runs the
    // download.
    AlertDialog(
        onDismissRequest = { if (state != ST_LOADING) onClose() },
        title = { Text("Обновление", color = fg) },
        text = {
            // диалог сам показывает установленную версию
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
            Text("Установлено: ${appVersionName(ctx)}", color = muted, fontSize = 12.sp)
            Spacer(Modifier.height(10.dp))
            when (state) {
                ST_CHECK -> Text("Смотрю, есть ли новее…", color = fg, fontSize = 15.sp)
                ST_FRESH -> Text("Свежее некуда — стоит последняя версия.", color = fg, fontSize = 15.sp)
                // These three states share one details block, so the version, size and notes stay
                // visible through the download and afterwards.
                ST_FOUND, ST_LOADING, ST_READY -> {
                    val u = info
                    if (u != null) {
                        Text("Новая версия: ${u.versionName}", color = fg, fontSize = 16.sp)
                        // The size line is hidden when sizeBytes is zero or negative.
                        if (u.sizeBytes > 0) {
                            // размер в МБ с одним знаком после запятой
                            val s = String.format("%.1f", u.sizeBytes / (1024.0 * 1024.0))
                            Text("Размер: $s МБ", color = muted, fontSize = 12.sp)
                        }
                        if (u.notes.isNotBlank()) {
                            Spacer(Modifier.height(8.dp))
                            Text(u.notes, color = fg, fontSize = 13.sp)
                        }
                        // A blank sha256 only adds this warning. It does not stop the Update
                        // button.
                        if (u.sha256.isBlank()) {
                            Spacer(Modifier.height(8.dp))
                            Text("У этой версии на сервере нет контрольной суммы — проверить целость файла нечем.",
                                color = warn, fontSize = 11.sp)
                        }
                    }
                    if (state == ST_LOADING) {
                        Spacer(Modifier.height(12.dp))
                        // pct is written by the progress callback passed to Updater.download.
                        Text("Качаю… $pct %", color = accent, fontSize = 15.sp)
                    }
                    if (state == ST_READY) {
                        Spacer(Modifier.height(12.dp))
                        // canInstall is evaluated when this block recomposes. Nothing here
                        // observes the system setting, so the text changes only on a later
                        // recomposition.
                        if (Updater.canInstall(ctx)) {
                            Text("Файл скачан и проверен. Дальше спросит система.", color = fg, fontSize = 13.sp)
                        } else {
                            Text("Файл скачан. Android не даёт ставить пакеты из Блокнота — " +
                                    "надо разрешить один раз в настройках.", color = warn, fontSize = 13.sp)
                        }
                    }
                }
                ST_FAIL -> {
                    // An empty err falls back to a generic message. A browser link to
                    // CloudCfg.DL_PAGE follows as a manual route.
                    Text(err.ifBlank { "Не получилось" }, color = warn, fontSize = 14.sp)
                    Spacer(Modifier.height(10.dp))
                    // страница загрузок как ручной запасной путь
                    Text("Открыть страницу загрузки в браузере",
                        color = accent, fontSize = 14.sp,
                        modifier = Modifier
                            .clickable { openInBrowser(ctx, CloudCfg.DL_PAGE) }
                            .padding(vertical = 6.dp))
                }
            }
            }
        },
        confirmButton = {
            when (state) {
                // ST_FOUND is only set together with info, so the guard returns early just if info
                // is null. pct is reset to 0 before the coroutine starts, so an earlier value is
                // never shown.
                ST_FOUND -> Button(colors = ButtonDefaults.buttonColors(containerColor = accent), onClick = {
                    val u = info ?: return@Button
                    state = ST_LOADING
                    pct = 0
                    scope.launch {
                        // A null file means failure. In that case lastError, or the generic text,
                        // becomes err.
                        val f = Updater.download(ctx, u) { pct = it }
                        if (f != null) { apk = f; state = ST_READY }
                        else { err = Updater.lastError ?: "Не получилось"; state = ST_FAIL }
                    }
                }) { Text("Обновить") }

                // The label and the action both re-check canInstall. Without permission the button
                // opens the settings screen and the dialog stays in ST_READY, so the user can tap
                // again after granting.
                ST_READY -> Button(colors = ButtonDefaults.buttonColors(containerColor = accent), onClick = {
                    val f = apk ?: return@Button
                    if (Updater.canInstall(ctx)) {
                        Updater.install(ctx, f)   // дальше — стандартный диалог Android
                        // The dialog closes right after handing the file to the system installer.
                        onClose()
                    } else {
                        Updater.openInstallSettings(ctx)
                    }
                }) { Text(if (Updater.canInstall(ctx)) "Установить" else "Разрешить установку") }

                // Showing no button here prevents a second download from starting. IDLE, CHECK,
                // FRESH and FAIL all get a plain OK that closes the dialog. "Потом" appears only
                // in FOUND and READY.
                ST_LOADING -> {}
                else -> Button(colors = ButtonDefaults.buttonColors(containerColor = accent), onClick = onClose) { Text("OK") }
            }
        },
        dismissButton = {
            if (state == ST_FOUND || state == ST_READY) TextButton(onClick = onClose) { Text("Потом") }
        },
        containerColor = card
    )
}

// ── Обратная связь ────────────────────────────────────────────────────────

@Composable
fun FeedbackDialog(ctx: Context, onClose: () -> Unit) {
    // The form becomes a thank-you view once sent is true. sending blocks the send button, Cancel
    // and outside dismissal while a send runs.
    val scope = rememberCoroutineScope()
    // The initial kind must equal one of the chip labels below, because selection compares the
    // strings directly.
    var kind by remember { mutableStateOf("Улучшить") }
    var msg by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    var showWhat by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = { if (!sending) onClose() },
        title = { Text(if (sent) "Отправлено" else "Обратная связь", color = fg) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
            if (sent) {
                Text("Дошло. Спасибо — это правда помогает.", color = fg, fontSize = 15.sp)
            } else {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The selected chip swaps its text and background colours. The label string
                    // itself becomes kind, which is passed to Feedback.send and used in the share
                    // subject.
                    listOf("Улучшить", "Проблема").forEach { k ->
                        val on = kind == k
                        Text(k,
                            color = if (on) bg else accent,
                            fontSize = 14.sp,
                            modifier = Modifier
                                .padding(end = 8.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (on) accent else card)
                                .clickable { kind = k }
                                .padding(horizontal = 16.dp, vertical = 9.dp))
                    }
                }
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = msg, onValueChange = { msg = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Что улучшить или что сломалось") },
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = fg, unfocusedTextColor = fg,
                        focusedBorderColor = accent, unfocusedBorderColor = rule, cursorColor = accent),
                    singleLine = false, maxLines = 8, minLines = 3
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = contact, onValueChange = { contact = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Телефон или почта (по желанию)") },
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = fg, unfocusedTextColor = fg,
                        focusedBorderColor = accent, unfocusedBorderColor = rule, cursorColor = accent),
                    singleLine = true
                )
                Spacer(Modifier.height(12.dp))
                // Честно про то, что уходит.
                Text("🔒 Уходит только твой текст и марка телефона. Записи дневника не отправляются никогда.",
                    color = muted, fontSize = 11.sp)
                // The toggle shows Feedback.preview, which is recomputed on each recomposition
                // while it is visible.
                Text(if (showWhat) "скрыть, что именно уйдёт" else "показать, что именно уйдёт",
                    color = accent, fontSize = 12.sp,
                    modifier = Modifier.clickable { showWhat = !showWhat }.padding(vertical = 6.dp))
                if (showWhat) Text(Feedback.preview(ctx), color = muted, fontSize = 11.sp)
                // err is non-blank only after a failed or unconfigured send. The share link then
                // sends kind and msg, but not contact, and closes the dialog.
                if (err.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(err, color = warn, fontSize = 13.sp)
                    // запасной путь при ошибке отправки
                    Text("Отправить через «Поделиться»", color = accent, fontSize = 14.sp,
                        modifier = Modifier.clickable { shareFeedback(ctx, kind, msg); onClose() }
                            .padding(vertical = 6.dp))
                }
            }
            }
        },
        confirmButton = {
            if (sent) {
                Button(colors = ButtonDefaults.buttonColors(containerColor = accent), onClick = onClose) { Text("Закрыть") }
            } else {
                // Sending requires non-blank text and is disabled mid-send, which prevents a
                // double submit. err is cleared before each attempt.
                Button(colors = ButtonDefaults.buttonColors(containerColor = accent),
                    enabled = msg.isNotBlank() && !sending,
                    onClick = {
                    sending = true; err = ""
                    scope.launch {
                        val r = Feedback.send(ctx, kind, msg, contact)
                        // sending is reset before the result is handled, so the button is enabled
                        // again for a retry.
                        sending = false
                        when (r) {
                            SendResult.Ok -> sent = true
                            // NotConfigured and Failed both keep the form filled and set err,
                            // which reveals the share fallback.
                            SendResult.NotConfigured ->
                                err = "Форма пока не подключена — открываю «Поделиться», можно отправить через неё."
                            SendResult.Failed ->
                                err = "Не ушло. Проверь сеть или попробуй ещё раз."
                        }
                    }
                }) { Text(if (sending) "Отправляю…" else "Отправить") }
            }
        },
        dismissButton = {
            if (!sent) TextButton(onClick = onClose, enabled = !sending) { Text("Отмена") }
        },
        containerColor = card
    )
}

/**
 * Запасной путь отзыва: системный «Поделиться».
 */
private fun shareFeedback(ctx: Context, kind: String, msg: String) {
    // The ACTION_SEND text/plain intent is wrapped in a chooser, so the user picks an app each
    // time. Any exception, for example no app to handle it, is swallowed and nothing is shown.
    try {
        val i = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Блокнот · $kind")
            .putExtra(Intent.EXTRA_TEXT, msg)
        ctx.startActivity(Intent.createChooser(i, "Отправить отзыв"))
    } catch (e: Exception) {
        // некуда слать — молчим
    }
}

/**
 * FLAG_ACTIVITY_NEW_TASK lets startActivity work when ctx is not an Activity. If no app can open
 * the URL, the exception is swallowed.
 */
private fun openInBrowser(ctx: Context, url: String) {
    try {
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (e: Exception) {
        // браузера нет — молчим
    }
}
