/*
 * Talks to a chat-model server over plain HTTP in one of two modes read from preferences. In
 * "local" mode it uses the /api/tags and /api/chat routes with no token. Otherwise it uses
 * OpenAI-style /v1 routes under a base URL and sends a bearer token. models and chat both build
 * connections through open, run on the IO dispatcher, and report failures as user-facing text
 * rather than throwing.
 */
package dev.ralmero

import android.content.SharedPreferences

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

object Ai {

    /** Текст ошибки последней попытки загрузки моделей. */
    @Volatile var lastModelsError: String? = null
        private set

    /**
     * Only configures the connection. The network exchange starts on the first write, responseCode
     * or stream access. The connect timeout is fixed at 15 s. Authorization is added only for a
     * non-blank token.
     */
    private fun open(url: String, method: String, token: String?, timeoutMs: Int): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15000
            // свой read-таймаут на вызов
            readTimeout = timeoutMs
            setRequestProperty("Accept", "application/json")
            if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
        }

    /** Список моделей с сервера: в режиме local — /api/tags, иначе /v1/models. */
    suspend fun models(p: SharedPreferences): List<AiModel> = withContext(Dispatchers.IO) {
        lastModelsError = null
        try {
            if (AiPrefs.mode(p) == "local") {
                val url = AiPrefs.local(p) + "/api/tags"
                val c = open(url, "GET", null, 20000)
                if (c.responseCode != 200) { lastModelsError = failure(url, c); return@withContext emptyList() }
                val j = JSONObject(c.inputStream.reader().readText())
                // A missing "models" array yields an empty list. Every local entry is kept and
                // marked available, using its name as both id and title.
                val arr = j.optJSONArray("models") ?: JSONArray()
                (0 until arr.length()).map { i ->
                    val name = arr.getJSONObject(i).optString("name")
                    AiModel(name, name, "Локальная модель на твоём десктопе.", true)
                }
            } else {
                val url = AiPrefs.base(p) + "/v1/models"
                val c = open(url, "GET", AiPrefs.token(p), 20000)
                if (c.responseCode != 200) { lastModelsError = failure(url, c); return@withContext emptyList() }
                val j = JSONObject(c.inputStream.reader().readText())
                // Accepts either a "models" or a "data" array. Title falls back to id, and entries
                // with a blank id or available=false are dropped.
                val arr = j.optJSONArray("models") ?: j.optJSONArray("data") ?: JSONArray()
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    val id = o.optString("id")
                    AiModel(id, o.optString("title", id), o.optString("subtitle"), o.optBoolean("available", true))
                }.filter { it.available && it.id.isNotBlank() }
            }
        } catch (e: Exception) {
            // Any exception, including malformed JSON, ends in an empty list with this message.
            lastModelsError = "Не дозвонился: ${e.message ?: e.javaClass.simpleName}"
            emptyList()
        }
    }

    private fun failure(url: String, c: HttpURLConnection): String {
        // Keeps at most 300 characters of the error body. If reading that body fails, the message
        // is built without it.
        val body = try { c.errorStream?.reader()?.readText()?.take(300) ?: "" } catch (_: Exception) { "" }
        return "HTTP ${c.responseCode}\n$url" + if (body.isNotBlank()) "\n$body" else ""
    }

    /**
     * Один стриминг-диалог. history = сообщения без system.
     * system приклеивается как role=system. onDelta вызывается на IO-потоке —
     * обновления UI нужно переносить на главный поток снаружи. Возвращает null при успехе или текст ошибки.
     */
    suspend fun chat(p: SharedPreferences, history: List<Msg>, system: String, onDelta: (String) -> Unit): String? =
        withContext(Dispatchers.IO) {
        val local = AiPrefs.mode(p) == "local"
        val url = if (local) AiPrefs.local(p) + "/api/chat" else AiPrefs.base(p) + "/v1/chat/completions"

        val msgs = JSONArray()
        // The system prompt is added only when non-blank, and it always comes before the history.
        if (system.isNotBlank()) msgs.put(JSONObject().put("role", "system").put("content", system))
        for (m in history) msgs.put(JSONObject().put("role", m.role).put("content", m.text))

        val body = JSONObject()
            .put("model", AiPrefs.model(p))
            .put("messages", msgs)
            .put("stream", true)
        // Temperature is sent only to the OpenAI-style endpoint.
        if (!local) body.put("temperature", 0.7)

        var c: HttpURLConnection? = null
        try {
            // на инференс — до 3 минут, а не короткий connect-таймаут
            c = open(url, "POST", if (local) null else AiPrefs.token(p), 180000).apply {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            // Writing the body sends the request. use closes the output stream before the response
            // is read.
            c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

            val code = c.responseCode
            if (code != 200) {
                // On a non-200 status the whole error body is read and mapped through humanError,
                // and nothing is streamed.
                val err = try { c.errorStream?.reader()?.readText().orEmpty() } catch (_: Exception) { "" }
                return@withContext humanError(code, err)
            }

            // Reads until the server closes the stream. Blank lines and lines that yield no text
            // never reach onDelta.
            c.inputStream.bufferedReader().use { br ->
                br.lineSequence().forEach { line ->
                    if (line.isBlank()) return@forEach
                    val delta = if (local) deltaOllama(line) else deltaOpenAi(line)
                    if (delta != null) onDelta(delta)
                }
            }
            // null signals success, so callers must treat any non-null result as an error message.
            null
        } catch (e: Exception) {
            "Не дозвонился: ${e.message ?: "нет связи"}"
        } finally {
            // Runs on success, error return and exception alike. A failure while disconnecting is
            // swallowed.
            try { c?.disconnect() } catch (_: Exception) {}
        }
    }

    // OpenAI SSE: строки "data: {choices:[{delta:{content:"…"}}]}"
    private fun deltaOpenAi(line: String): String? {
        if (!line.startsWith("data:")) return null
        val data = line.substring(5).trim()
        // Example: "data: [DONE]" returns null, and "data:
        // {"choices":[{"delta":{"content":"Hi"}}]}" returns "Hi". Only the first choice is read.
        if (data == "[DONE]" || data.isEmpty()) return null
        return try {
            val choices = JSONObject(data).optJSONArray("choices") ?: return null
            if (choices.length() == 0) return null
            val delta = choices.getJSONObject(0).optJSONObject("delta") ?: return null
            delta.optString("content").ifEmpty { null }
        } catch (_: Exception) { null }
    }

    // Ollama: строки JSON {"message":{"content":"…"},"done":false}
    private fun deltaOllama(line: String): String? = try {
        // Empty content and unparsable lines both return null, so no empty delta is emitted.
        JSONObject(line).optJSONObject("message")?.optString("content")?.ifEmpty { null }
    } catch (_: Exception) { null }

    private fun humanError(code: Int, body: String): String {
        val msg = when (code) {
            401 -> "Токен не подошёл. Проверь его в настройках."
            429 -> "Лимит запросов исчерпан. Попробуй позже или смени модель."
            503 -> "Эта модель сейчас недоступна. Выбери другую."
            else -> {
                var detail: String? = null
                // For codes other than 401, 429 and 503, error.message from a JSON body is used
                // when present. Example: 500 with {"error":{"message":"x"}} gives "x" followed by
                // "[HTTP 500]" and the body.
                try { detail = JSONObject(body).optJSONObject("error")?.optString("message") } catch (_: Exception) {}
                detail?.takeIf { it.isNotBlank() } ?: "Ошибка $code."
            }
        }
        // хвост самого ответа тоже покажем
        val tail = body.take(300).trim()
        return if (tail.isBlank()) "$msg\n\n[HTTP $code]" else "$msg\n\n[HTTP $code] $tail"
    }
}
