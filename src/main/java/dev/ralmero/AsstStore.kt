package dev.ralmero

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Все данные ассистента в ОДНОМ зашифрованном файле. */
object AsstStore {
    private const val FILE_NAME = "assistant.dat"

    fun exists(ctx: Context) = File(ctx.filesDir, FILE_NAME).exists()

    /** Любая ошибка → пустой набор + дефолтные настройки. */
    fun load(ctx: Context): AsstData {
        val f = File(ctx.filesDir, FILE_NAME)
        if (!f.exists()) return AsstData()
        val plain = try {
            // Read or decrypt failure returns defaults instead of throwing; the file is moved aside
            // to assistant.dat.bad, so the next save does not overwrite it.
            String(Vault.decrypt(f.readBytes()), Charsets.UTF_8)
        } catch (e: Exception) {
            f.renameTo(File(ctx.filesDir, "$FILE_NAME.bad"))
            return AsstData()                 // не удалось прочитать или расшифровать
        }
        return try {
            val root = JSONObject(plain)
            // A missing "v" counts as version 1; any higher version gets defaults instead of a
            // partial parse.
            if (root.optInt("v", ASST_SCHEMA) > ASST_SCHEMA) return AsstData()   // формат новее приложения
            // A missing "items" or missing array gives empty lists, since mapObj returns an empty
            // list for null.
            val items = root.optJSONObject("items") ?: JSONObject()
            AsstData(
                tasks    = items.optJSONArray("tasks").mapObj(Task::fromJson),
                routines = items.optJSONArray("routines").mapObj(Routine::fromJson),
                groups   = items.optJSONArray("groups").mapObj(Group::fromJson),
                courses  = items.optJSONArray("courses").mapObj(Course::fromJson),
                settings = AsstSettings.fromJson(items.optJSONObject("settings")),
                alarmSeq = items.optInt("alarmSeq", Alarms.FIRST_ID)
            )
        } catch (e: Exception) {
            AsstData()
        }
    }

    fun save(ctx: Context, d: AsstData) {
        val items = JSONObject()
            .put("tasks", JSONArray().also { a -> d.tasks.forEach { a.put(it.toJson()) } })
            .put("routines", JSONArray().also { a -> d.routines.forEach { a.put(it.toJson()) } })
            .put("groups", JSONArray().also { a -> d.groups.forEach { a.put(it.toJson()) } })
            .put("courses", JSONArray().also { a -> d.courses.forEach { a.put(it.toJson()) } })
            .put("settings", d.settings.toJson())
            .put("alarmSeq", d.alarmSeq)
        // Keep this version in step with the check in load, which rejects anything above 1.
        val root = JSONObject().put("v", ASST_SCHEMA).put("items", items)
        writeAtomic(ctx, FILE_NAME, Vault.encrypt(root.toString().toByteArray(Charsets.UTF_8)))
    }
}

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
