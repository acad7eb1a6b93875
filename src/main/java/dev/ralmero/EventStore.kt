/*
 * Stores everything in one file, event.dat, in the app's files directory. It holds UTF-8 JSON
 * passed through Vault, with a version `v` and an `items` object that carries the events and notes
 * arrays. load returns empty EventData when the file is missing, written by a newer EVENT_SCHEMA,
 * or unreadable. save rewrites the whole EventData each time. arr turns a JSON array into a list
 * with the given parser.
 */
package dev.ralmero

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Локальное хранилище больших событий: JSON, зашифрованный через [Vault],
 * запись через временный файл.
 */
object EventStore {
    private const val FILE_NAME = "event.dat"

    fun load(ctx: Context): EventData {
        val f = File(ctx.filesDir, FILE_NAME)
        if (!f.exists()) return EventData()
        return try {
            val plain = Vault.decrypt(f.readBytes()).toString(Charsets.UTF_8)
            val root = JSONObject(plain)
            // A missing `v` counts as the current version.
            if (root.optInt("v", EVENT_SCHEMA) > EVENT_SCHEMA) return EventData()
            // Missing items or arrays give empty lists rather than an error.
            val o = root.optJSONObject("items") ?: JSONObject()
            EventData(
                arr(o.optJSONArray("events")) { BigEvent.fromJson(it) },
                arr(o.optJSONArray("notes")) { EventNote.fromJson(it) },
            )
        } catch (_: Exception) {
            // Any decrypt or parse failure yields empty data; the file is moved aside to event.dat.bad,
            // so the next save does not overwrite it.
            f.renameTo(File(ctx.filesDir, "$FILE_NAME.bad"))
            EventData()
        }
    }

    fun save(ctx: Context, d: EventData) {
        val root = JSONObject()
            .put("v", EVENT_SCHEMA)
            .put(
                "items", JSONObject()
                    .put("events", JSONArray().apply { d.events.forEach { put(it.toJson()) } })
                    .put("notes", JSONArray().apply { d.notes.forEach { put(it.toJson()) } }),
            )
        // Failures inside this block are caught and not reported to the caller.
        try {
            val plain = root.toString().toByteArray(Charsets.UTF_8)
            val cipher = Vault.encrypt(plain)
            val dst = File(ctx.filesDir, FILE_NAME)
            val tmp = File(ctx.filesDir, "$FILE_NAME.tmp")
            tmp.writeBytes(cipher)
            // The bytes go to event.dat.tmp first and are renamed over event.dat. If the rename
            // fails, they are written to event.dat directly and the temp file is deleted.
            if (!tmp.renameTo(dst)) { dst.writeBytes(cipher); tmp.delete() }
        } catch (_: Exception) { }
    }

    private fun <T : Any> arr(a: JSONArray?, f: (JSONObject) -> T?): List<T> {
        if (a == null) return emptyList()
        val out = ArrayList<T>(a.length())
        // A non-object slot or a null from f is skipped, so one bad entry does not drop the whole
        // list.
        for (i in 0 until a.length()) { val o = a.optJSONObject(i) ?: continue; f(o)?.let(out::add) }
        return out
    }
}
