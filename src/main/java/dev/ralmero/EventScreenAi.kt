/*
 * Sends the question about a big event to the chat model and collects the streamed reply, then
 * clears the busy flag and either stores the trimmed reply on the event through EventRepo or shows
 * the error in aiErr.
 */
package dev.ralmero

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

suspend fun eventScreenAi(prefs: SharedPreferences, ask: String, ctx: Context, e: BigEvent, aiBusy: MutableState<Boolean>, aiErr: MutableState<String>) {
    val buf = StringBuilder()
    val err = Ai.chat(prefs, listOf(Msg("user", ask)), "Ты помощник в ежедневнике. Тебе дают крупное событие человека: название, период, какой сегодня день из скольких, зачем оно затеяно и записи по дням своими словами. Ответь по-русски, 4–6 строк: что происходит на самом деле, что повторяется из дня в день, где буксует, и одно-два конкретных действия на ближайшие дни. Без морали, без общих советов, без пересказа записей. Не придумывай фактов, которых нет в записях, и не додумывай, что будет дальше. Если записей слишком мало для выводов — скажи это одной строкой и остановись.", { buf.append(it) })
    aiBusy.value = false
    // On error setAi is not called here, so a failed request writes nothing to the event.
    if (err != null) aiErr.value = err else EventRepo.setAi(ctx, e, buf.toString().trim())
}
