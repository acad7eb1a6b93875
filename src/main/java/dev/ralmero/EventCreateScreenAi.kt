/*
 * Asks the chat model how many days a multi-day task with this title lasts; on error it shows the
 * message as the hint, otherwise it moves the end date and shows the explanation, clearing busy in
 * both cases.
 */
package dev.ralmero

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import java.time.LocalDate

suspend fun eventCreateScreenAi(prefs: SharedPreferences, title: MutableState<String>, busy: MutableState<Boolean>, hint: MutableState<String>, from: MutableState<LocalDate>, to: MutableState<LocalDate>) {
    val buf = StringBuilder()
    val err = Ai.chat(prefs, listOf(Msg("user", title.value.trim())), "Тебе дают название дела, которое длится несколько дней. Ответь ОДНОЙ строкой в формате: <число дней> | <пояснение до 12 слов>. Никакого другого текста.", { buf.append(it) })
    busy.value = false
    if (err != null) {
        hint.value = err
        return
    }
    val line = buf.toString().trim()
    // Takes the first run of digits anywhere in the reply, so "7 | reading" yields 7.
    val days = Regex("\\d+").find(line)?.value?.toIntOrNull()
    if (days != null && (days in 1..400)) {
        // The start day counts as day one, so a 7-day answer ends six days after from.
        to.value = from.value.plusDays((days - 1).toLong())
        val why = line.substringAfter('|', "").trim()
        hint.value = if (why.isNotBlank()) why else "предложено $days дн."
    } else {
        hint.value = line.take(120)
    }
}
