/*
 * Voice recognition in Russian: rememberListen returns a lambda that starts the system recognizer,
 * and the first recognized phrase, with whitespace collapsed and its first letter lowercased, goes
 * to the caller's callback. available lets the caller first check whether any activity handles the
 * recognition action.
 */
package dev.ralmero

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.util.Locale

/**
 * Голосовой ввод через системное распознавание речи (ACTION_RECOGNIZE_SPEECH):
 * модель языка free_form, язык ru-RU, один результат.
 */
object Voice {

    private fun intent(): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form")
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ru-RU")
        putExtra(RecognizerIntent.EXTRA_PROMPT, "Говори — что поставить")
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
    }

    /** Есть ли системный сервис распознавания речи. */
    fun available(ctx: Context): Boolean = try {
        // An empty match list means no recognizer is installed, and any exception from the query
        // also counts as unavailable.
        ctx.packageManager.queryIntentActivities(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
            PackageManager.MATCH_DEFAULT_ONLY,
        ).isNotEmpty()
    } catch (e: Exception) { false }

    /** Коллбэк получит распознанную строку с первой буквой в нижнем регистре. */
    @Composable
    fun rememberListen(onText: (String) -> Unit): () -> Unit {
        val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            if (res.resultCode == Activity.RESULT_OK) {
                // Example: "  Поставь   будильник " becomes "Поставь будильник", then onText gets
                // "поставь будильник".
                val heard = res.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                    ?.firstOrNull()?.trim()?.replace("\\s+".toRegex(), " ")
                // Cancelled, empty or blank results never reach onText.
                if (!heard.isNullOrBlank())
                    onText(heard.replaceFirstChar { it.lowercase(Locale.ROOT) })
            }
        }
        val i = remember { intent() }
        // runCatching swallows launch failures, so when no recognizer exists the lambda does
        // nothing; keying on launcher and intent keeps the same lambda across recompositions.
        return remember(launcher, i) { { runCatching { launcher.launch(i) } } }
    }
}
