package dev.ralmero

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// Запись атомарно (через .tmp + rename).
internal fun writeAtomic(ctx: Context, name: String, bytes: ByteArray) {
    try {
        val dst = File(ctx.filesDir, name)
        val tmp = File(ctx.filesDir, "$name.tmp")
        // Every error below is swallowed, so the caller cannot tell whether the write happened.
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(dst)) {        // запасной путь, если rename не прошёл
            dst.writeBytes(bytes)
            tmp.delete()
        }
    } catch (e: Exception) {
        // best-effort
    }
}

/** Разобрать JSONArray в список, пропуская битые элементы (null/ошибка разбора). */
internal inline fun <T> JSONArray?.mapObj(f: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    val out = ArrayList<T>(length())
    for (i in 0 until length()) {
        try {
            // Entries that are not objects, or that make f throw, are dropped; the rest keep their
            // order, so the result may be shorter.
            out.add(f(optJSONObject(i) ?: continue))
        } catch (e: Exception) {
            // пропустить повреждённую запись
        }
    }
    return out
}
