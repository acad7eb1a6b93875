// Stand-in for the AI server the app talks to (Ai.kt): the cloud proxy in OpenAI style
// (GET /v1/models, streamed POST /v1/chat/completions, Bearer token required) and a local
// Ollama (GET /api/tags, streamed POST /api/chat). Runs in the test JVM on 127.0.0.1, ephemeral port.
// Each answer is computed from the request, never a fixed text.
package dev.ralmero.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

object AiStub {
    /** Облачные модели: id, доступна ли. Недоступная отвечает 503. */
    val cloudModels = listOf("GigaChat-2" to true, "GigaChat-2-Pro" to true, "GigaChat-2-Max" to false)
    val localModels = listOf("qwen2.5:3b", "llama3.2:1b")

    /** Принимаемый токен; null — любой непустой Bearer. */
    @Volatile var token: String? = null
    /** Сколько ответов на чат дать до 429. */
    @Volatile var limit = Int.MAX_VALUE
    @Volatile private var served = 0
    private var server: HttpServer? = null

    /** Поднимает сервер (один раз) и возвращает его адрес, без слеша на конце. */
    @Synchronized fun start(): String {
        val s = server ?: HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).also {
            it.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
            it.start(); server = it
        }
        return "http://127.0.0.1:${s.address.port}"
    }

    /** Сброс настроек сервера между тестами. */
    fun reset() { token = null; limit = Int.MAX_VALUE; served = 0 }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val cloud = path.startsWith("/v1/")
        if (cloud) {
            val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
            val t = auth.removePrefix("Bearer ").trim()
            // With token left null, any non-empty Bearer value passes, whereas a real server
            // checks the key itself.
            if (!auth.startsWith("Bearer ") || t.isEmpty() || (token != null && t != token))
                return send(ex, 401, JSONObject().put("error", JSONObject().put("message", "invalid token")).toString())
        }
        when (path) {
            "/v1/models" -> send(ex, 200, JSONObject().put("object", "list").put("data", JSONArray(cloudModels.map { (id, ok) ->
                JSONObject().put("id", id).put("object", "model").put("title", id.replace('-', ' '))
                    .put("subtitle", if (ok) "отвечает" else "на обслуживании").put("available", ok)
            })).toString())
            "/api/tags" -> send(ex, 200, JSONObject().put("models", JSONArray(localModels.map {
                // Each local model lists only name and model, without the size, digest and details
                // that a real local server returns.
                JSONObject().put("name", it).put("model", it)
            })).toString())
            "/v1/chat/completions", "/api/chat" -> chat(ex, cloud)
            else -> send(ex, 404, "404 page not found")
        }
    }

    private fun chat(ex: HttpExchange, cloud: Boolean) {
        val req = JSONObject(ex.requestBody.reader(Charsets.UTF_8).readText())
        val model = req.optString("model")
        if (cloud && cloudModels.none { it.first == model })
            return send(ex, 404, JSONObject().put("error", JSONObject().put("message", "model $model not found")).toString())
        if (cloud && cloudModels.none { it.first == model && it.second })
            return send(ex, 503, JSONObject().put("error", JSONObject().put("message", "model $model is overloaded")).toString())
        if (!cloud && model !in localModels)
            return send(ex, 404, JSONObject().put("error", "model \"$model\" not found, try pulling it first").toString())
        // The counter only grows until reset, whereas a real rate limit frees up again over time.
        if (served >= limit)
            return send(ex, 429, JSONObject().put("error", JSONObject().put("message", "rate limit")).toString())
        served++
        val msgs = req.getJSONArray("messages")
        var system = ""; var user = ""
        // Only the last non-system message is kept, so earlier turns never change the answer,
        // unlike a real model, which reads the whole history.
        for (i in 0 until msgs.length()) msgs.getJSONObject(i).let {
            if (it.optString("role") == "system") system = it.optString("content") else user = it.optString("content")
        }
        val answer = answer(system, user)
        ex.responseHeaders.add("Content-Type", if (cloud) "text/event-stream" else "application/x-ndjson")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody.bufferedWriter(Charsets.UTF_8)
        // Кусками по несколько символов, как настоящий стрим.
        val parts = answer.chunked(7)
        if (cloud) {
            fun chunk(delta: JSONObject, finish: String?) = out.write("data: " + JSONObject().put("object", "chat.completion.chunk")
                .put("model", model).put("choices", JSONArray().put(JSONObject().put("index", 0).put("delta", delta)
                    .put("finish_reason", finish ?: JSONObject.NULL))) + "\n\n")
            chunk(JSONObject().put("role", "assistant"), null)
            for (s in parts) { chunk(JSONObject().put("content", s), null); out.flush() }
            chunk(JSONObject(), "stop")
            out.write("data: [DONE]\n\n")
        } else {
            for (s in parts) {
                out.write(JSONObject().put("model", model).put("message", JSONObject().put("role", "assistant").put("content", s))
                    .put("done", false).toString() + "\n"); out.flush()
            }
            // The final done line carries none of the timing or token statistics that a real local
            // server adds.
            out.write(JSONObject().put("model", model).put("message", JSONObject().put("role", "assistant").put("content", ""))
                .put("done", true).toString() + "\n")
        }
        out.flush()
    }

    /** Ответ по запросу: распорядок дня, срок дела или короткая строка из слов человека. */
    fun answer(system: String, user: String): String = when {
        "\"events\"" in system -> "Вот распорядок:\n" + plan(user)
        "<число дней> | <пояснение" in system -> duration(user)
        else -> {
            val words = user.split(Regex("\\s+")).filter { it.isNotBlank() }
            "Понял: «${words.take(6).joinToString(" ")}»" + (if (words.size > 6) "… — " else " — ") + "${words.size} сл."
        }
    }

    private val HM = Regex("(\\d{1,2}):(\\d{2})")
    private val FILLER = setOf("в", "с", "до", "к", "на", "и", "потом", "затем", "а", "—", "-", "–")

    /** События по временам ЧЧ:ММ в тексте: слова после времени — название, время без слов — край соседнего. */
    private fun plan(text: String): String {
        val arr = JSONArray()
        val times = HM.findAll(text).toList()
        var last: JSONObject? = null
        var pending: String? = null
        times.forEachIndexed { i, m ->
            val hm = "%02d:%s".format(m.groupValues[1].toInt(), m.groupValues[2])
            val tail = text.substring(m.range.last + 1, times.getOrNull(i + 1)?.range?.first ?: text.length)
            val words = tail.split(Regex("[\\s,.;]+")).filter { it.isNotBlank() }.dropWhile { it.lowercase() in FILLER }
                .dropLastWhile { it.lowercase() in FILLER }.take(5)
            val prev = last
            if (words.isEmpty()) {
                // «зал до 11:00» — конец прошлого; «с 9:00 до 11:00 зал» — начало следующего.
                if (pending == null && prev != null && !prev.has("end")) prev.put("end", hm) else pending = pending ?: hm
                return@forEachIndexed
            }
            val title = words.joinToString(" ").replaceFirstChar { it.uppercase() }
            last = JSONObject().put("title", title).put("start", pending ?: hm).also { arr.put(it) }
            pending?.let { last!!.put("end", hm) }; pending = null
        }
        return JSONObject().put("events", arr).toString()
    }

    /** «<дни> | <пояснение>»: число с единицей из названия, иначе по длине названия. */
    private fun duration(title: String): String {
        val m = Regex("(\\d+)\\s*(дн|день|недел|месяц|мес)").find(title.lowercase())
        val days = m?.let {
            val n = it.groupValues[1].toInt()
            when { it.groupValues[2].startsWith("нед") -> n * 7; it.groupValues[2].startsWith("мес") -> n * 30; else -> n }
        } ?: (title.split(Regex("\\s+")).count { it.isNotBlank() } + 2)
        return "$days | «${title.trim()}» обычно занимает около $days дн."
    }

    private fun send(ex: HttpExchange, code: Int, body: String) {
        val b = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.write(b)
    }
}
