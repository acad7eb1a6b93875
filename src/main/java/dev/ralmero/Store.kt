/*
 * Loads and saves the list of Entry records as one JSON array, stored encrypted through Vault in
 * the app's files directory. load also moves a plain JSON file into the encrypted one when no
 * encrypted file exists yet. save writes the encrypted file and swallows every failure, so callers
 * never see an error.
 */
package dev.ralmero

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object Store {
    private const val ENC = "ralmero.dat"
    private const val OLD = "ralmero.json"

    /**
     * Once ralmero.dat exists, the plain file is never read, and a failed decrypt yields an empty
     * list; the file is moved aside to ralmero.dat.bad, so the next save does not overwrite it.
     */
    fun load(ctx: Context): MutableList<Entry> {
        var text: String? = null
        val enc = File(ctx.filesDir, ENC)
        if (enc.exists()) {
            try { text = String(Vault.decrypt(enc.readBytes()), Charsets.UTF_8) } catch (e: Exception) { enc.renameTo(File(ctx.filesDir, "$ENC.bad")) }
        } else {
            val old = File(ctx.filesDir, OLD)
            if (old.exists()) {
                text = old.readText()
                // The plain file is deleted only after the encrypted write succeeds. If encryption
                // fails, the plain file stays, and the text read from it is still parsed below.
                try { File(ctx.filesDir, ENC).writeBytes(Vault.encrypt(text.toByteArray())); old.delete() } catch (e: Exception) {}
            }
        }
        if (text.isNullOrBlank()) return mutableListOf()
        // Any bad element, such as a missing createdAt, day or media path, throws and empties the
        // whole result rather than skipping that one entry.
        return try {
            val arr = JSONArray(text)
            mutableListOf<Entry>().apply {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val ma = o.optJSONArray("media") ?: JSONArray()
                    val ml = mutableListOf<Media>()
                    for (j in 0 until ma.length()) {
                        val m = ma.getJSONObject(j)
                        // An explicit type wins. Records without one fall back to the boolean
                        // video flag, where true gives vid and anything else gives img.
                        val type = m.optString("type", if (m.optBoolean("video")) "vid" else "img")
                        ml.add(Media(m.getString("path"), type))
                    }
                    add(
                        Entry(
                            o.getLong("createdAt"), o.getString("day"),
                            o.optString("text"), ml, o.optBoolean("appended"),
                            o.optLong("deletedAt", 0L),
                        )
                    )
                }
            }
        } catch (e: Exception) { mutableListOf() }
    }

    fun save(ctx: Context, list: List<Entry>) {
        val arr = JSONArray()
        // Every entry is written, deleted ones included, because deletion is kept as deletedAt
        // inside the record.
        for (e in list) {
            val o = JSONObject()
            o.put("createdAt", e.createdAt); o.put("day", e.day)
            o.put("text", e.text); o.put("appended", e.appended)
            o.put("deletedAt", e.deletedAt)
            val ma = JSONArray()
            for (m in e.media) { val mo = JSONObject(); mo.put("path", m.path); mo.put("type", m.type); ma.put(mo) }
            o.put("media", ma); arr.put(o)
        }
        // Kotlin's toByteArray defaults to UTF-8, which matches the UTF-8 decode in load.
        try { File(ctx.filesDir, ENC).writeBytes(Vault.encrypt(arr.toString().toByteArray())) } catch (e: Exception) {}
    }
}
