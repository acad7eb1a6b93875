package dev.ralmero

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UpdateDialogButtons(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val onClose: () -> Unit,
    private val state: MutableState<Int>,
    private val info: MutableState<UpdateInfo?>,
    private val pct: MutableState<Int>,
    private val apk: MutableState<File?>,
    private val err: MutableState<String?>,
) {

    @Composable
    fun Content() {
        when (state.value) {
            ST_FOUND -> TextButton(
                onClick = remember(scope, ctx) { { startDownload(scope, info, state, pct, ctx, apk, err) } },
                content = { Text("Установить") },
            )

            ST_READY -> TextButton(
                onClick = remember(ctx) { { installOrSettings(ctx, apk) } },
                content = { Text(installContent(ctx)) },
            )

            else -> TextButton(onClick = onClose, enabled = state.value != ST_LOADING, content = { Text(closeContent(state)) })
        }
    }

    private fun startDownload(
        scope: CoroutineScope,
        info: MutableState<UpdateInfo?>,
        state: MutableState<Int>,
        pct: MutableState<Int>,
        ctx: Context,
        apk: MutableState<File?>,
        err: MutableState<String?>,
    ) {
        // Without update info the tap does nothing and state stays ST_FOUND.
        val u = info.value ?: return
        // Switching to ST_LOADING before launching hides the install button and disables Close, so
        // a second tap cannot start a parallel download.
        state.value = ST_LOADING
        // Reset so a previous attempt's percentage is not shown.
        pct.value = 0
        scope.launch { downloadUpdate(ctx, u, pct, apk, state, err) }
    }

    private fun installOrSettings(ctx: Context, apk: MutableState<File?>) {
        // No downloaded file means the tap is ignored.
        val f = apk.value ?: return
        // Without install permission this only opens settings; state stays ST_READY, so the user
        // taps again after granting it.
        if (Updater.canInstall(ctx)) {
            Updater.install(ctx, f)
        } else {
            Updater.openInstallSettings(ctx)
        }
    }

    /** Скачать, как «Обновить» в UpdateDialog: ST_READY — файл готов, ST_FAIL — ошибка. */
    private suspend fun downloadUpdate(
        ctx: Context,
        u: UpdateInfo,
        pct: MutableState<Int>,
        apk: MutableState<File?>,
        state: MutableState<Int>,
        err: MutableState<String?>,
    ) {
        val f = Updater.download(ctx, u) { pct.value = it }
        if (f != null) { apk.value = f; state.value = ST_READY }
        else { err.value = Updater.lastError ?: "Не получилось"; state.value = ST_FAIL }
    }

    private fun installContent(ctx: Context): String =
        if (Updater.canInstall(ctx)) "Установить" else "Разрешить установку"

    // ST_LOADING: кнопка выключена и показывает ход скачивания; иначе — просто закрыть.
    private fun closeContent(state: MutableState<Int>): String =
        if (state.value == ST_LOADING) "Качаю… ${pct.value} %" else "OK"
}
