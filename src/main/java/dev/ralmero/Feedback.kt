package dev.ralmero

import android.content.Context
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Отзыв и авто-отчёт: отправка на сервер вместе с данными устройства. */
object Feedback {
    /**
     * Reset at the start of every send, so it is null after a successful send.
     */
    var lastError: String? = null
        private set

    /**
     * Both preview and send use this, so the preview shows exactly the device data that is sent.
     */
    private fun device(ctx: Context): JSONObject = JSONObject()
        .put("app", appVersionName(ctx)).put("appCode", appVersionCode(ctx)).put("pkg", ctx.packageName)
        .put("android", Build.VERSION.RELEASE).put("sdk", Build.VERSION.SDK_INT)
        .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")

    // Показываем данные устройства, которые уйдут вместе с отзывом
    fun preview(ctx: Context): String = device(ctx).toString(2)

    /**
     * Runs on the IO dispatcher: Ok only for a 2xx response, NotConfigured when no form address is set.
     */
    suspend fun send(ctx: Context, kind: String, text: String, contact: String): SendResult = withContext(Dispatchers.IO) {
        lastError = null
        if (CloudCfg.FEEDBACK.isBlank()) return@withContext SendResult.NotConfigured
        try {
            val body = JSONObject()
                .put("kind", kind).put("text", text).put("contact", contact)
                .put("device", device(ctx)).toString()
            val conn = (URL(CloudCfg.FEEDBACK).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 15000; readTimeout = 20000; doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Any 2xx status counts as delivered, and the response body is never read.
            val ok = conn.responseCode in 200..299
            if (!ok) lastError = "Сервер ответил ${conn.responseCode}"
            if (ok) SendResult.Ok else SendResult.Failed
        } catch (e: Exception) {
            // Every exception is reported as no connection, including ones not caused by the
            // network.
            lastError = "Нет связи с сервером"
            SendResult.Failed
        }
    }
}

/** Итог отправки отзыва. */
enum class SendResult { Ok, NotConfigured, Failed }
