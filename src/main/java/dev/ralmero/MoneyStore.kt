package dev.ralmero

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object MoneyStore {
    private const val FILE_NAME = "money.dat"

    /**
     * Reads and decrypts money.dat from ctx.filesDir.
     * Returns MoneyData() (empty) if the file does not exist, cannot be decrypted, is corrupt JSON,
     * or has an unknown version.
     */
    fun load(ctx: Context): MoneyData {
        val f = File(ctx.filesDir, FILE_NAME)
        if (!f.exists()) return MoneyData()
        val obj = try {
            // An unreadable or undecryptable file yields empty data and is moved aside to
            // money.dat.bad, so a later save does not replace it.
            JSONObject(String(Vault.decrypt(f.readBytes()), Charsets.UTF_8))
        } catch (e: Exception) {
            f.renameTo(File(ctx.filesDir, "$FILE_NAME.bad"))
            return MoneyData()
        }

        return try {
            // A missing "v" counts as version 1; any newer version loads as empty rather than
            // being half-read.
            if (obj.optInt("v", MONEY_SCHEMA) > MONEY_SCHEMA) return MoneyData()

            val items = obj.optJSONObject("items") ?: JSONObject()

            MoneyData(
                spends = arr(items.optJSONArray("spends")) { Spend.fromJson(it) },
                jars = arr(items.optJSONArray("jars")) { Jar.fromJson(it) },
                jarOps = arr(items.optJSONArray("jarOps")) { JarOp.fromJson(it) },
                loans = arr(items.optJSONArray("loans")) { Loan.fromJson(it) },
                aiText = items.optString("aiText", ""),
                aiAt = items.optLong("aiAt", 0L),
            )
        } catch (e: Exception) {
            MoneyData()
        }
    }

    /**
     * Serializes d to JSON, encrypts via Vault, and writes atomically (tmp + rename) into ctx.filesDir.
     */
    fun save(ctx: Context, d: MoneyData) {
        val items = JSONObject()
            .put("spends", JSONArray().apply { d.spends.forEach { put(it.toJson()) } })
            .put("jars", JSONArray().apply { d.jars.forEach { put(it.toJson()) } })
            .put("jarOps", JSONArray().apply { d.jarOps.forEach { put(it.toJson()) } })
            .put("loans", JSONArray().apply { d.loans.forEach { put(it.toJson()) } })
            .put("aiText", d.aiText)
            .put("aiAt", d.aiAt)
        // The version written here must stay within what load accepts, which is 1 or less.
        val root = JSONObject().put("v", MONEY_SCHEMA).put("items", items)
        try {
            val blob = Vault.encrypt(root.toString().toByteArray(Charsets.UTF_8))
            val dst = File(ctx.filesDir, FILE_NAME)
            val tmp = File(ctx.filesDir, "$FILE_NAME.tmp")
            tmp.writeBytes(blob)
            // If the rename fails, the blob goes straight to dst, which is not atomic, and tmp is
            // removed.
            if (!tmp.renameTo(dst)) {
                dst.writeBytes(blob)
                tmp.delete()
            }
        } catch (e: Exception) {
            // encryption and write failures are ignored
        }
    }

    // helper: collect a JSONArray into a list via a mapper, skipping nulls
    private fun <T> arr(a: JSONArray?, f: (JSONObject) -> T?): List<T> {
        if (a == null) return emptyList()
        val out = ArrayList<T>(a.length())
        for (i in 0 until a.length()) {
            // Entries that are not JSON objects, or that the mapper turns into null, are dropped
            // silently.
            val o = a.optJSONObject(i) ?: continue
            val v = f(o)
            if (v != null) out += v
        }
        return out
    }
}
