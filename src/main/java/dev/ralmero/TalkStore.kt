package dev.ralmero

import android.content.Context

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * Беседа с помощником — локально, в файле `talk.dat`, зашифрованная Vault.
 * Хранится JSON с репликами: кто сказал, текст, время и ссылки
 * (`undoPlanId`/`undoTaskId`/`openScreen`).
 *
 * TTL: реплики старше `TTL_MS` при загрузке отрезаются (файл переписывается или стирается,
 * когда ничего не осталось). `clear` — явный сброс.
 */
object TalkStore {

    /** Сколько хранить беседу (30 минут). Старее — не показываем, потом стираем. */
    const val TTL_MS = 30L * 60 * 1000

    /** Столько последних ходок держим. */
    private const val KEEP = 200

    private const val FILE_NAME = "talk.dat"

    private fun fresh(lines: List<TermLine>): List<TermLine> {
        val cut = System.currentTimeMillis() - TTL_MS
        // A line exactly TTL_MS old is still kept.
        return lines.filter { it.at >= cut }
    }

    /** Прочитать беседу. Старые (>TTL) ходки не отдаём и тут же стираем с диска. */
    fun load(ctx: Context): List<TermLine> {
        val f = File(ctx.filesDir, FILE_NAME)
        if (!f.exists()) return emptyList()
        val raw: String
        try {
            // If the file cannot be decrypted, the result is an empty conversation, and the file
            // stays on disk as it is.
            raw = String(Vault.decrypt(f.readBytes()), Charsets.UTF_8)
        } catch (e: Exception) { return emptyList() }
        val all = try {
            val items = JSONObject(raw).optJSONArray("items")
            if (items == null) emptyList() else (0 until items.length()).mapNotNull { i ->
                val o = items.optJSONObject(i) ?: return@mapNotNull null
                // A broken entry is skipped alone, and the rest of the conversation still loads.
                try {
                    TermLine(
                        mine = o.optBoolean("mine"), text = o.optString("text"),
                        undoPlanId = if (o.isNull("plan")) null else o.optString("plan"),
                        undoTaskId = if (o.isNull("task")) null else o.optString("task"),
                        openScreen = if (o.isNull("scr")) null else o.optString("scr"),
                        at = o.optLong("at"))
                } catch (e: Exception) { null }
            }
        } catch (e: Exception) { emptyList() }
        val live = fresh(all)
        // The file is rewritten only when some lines expired. If none remain, it is deleted rather
        // than left holding an empty list.
        if (live.size != all.size) {
            if (live.isEmpty()) clear(ctx) else save(ctx, live)
        }
        return live
    }

    /** Сохранить беседу (шифруется Vault). Хранит только свежие и последние [KEEP]. */
    fun save(ctx: Context, lines: List<TermLine>) {
        // The TTL is applied before the count cap, so at most the last 200 fresh lines are kept,
        // in list order.
        val kept = fresh(lines).takeLast(KEEP)
        val items = JSONArray()
        for (l in kept) items.put(JSONObject()
            .put("mine", l.mine).put("text", l.text).put("at", l.at)
            .put("plan", l.undoPlanId ?: JSONObject.NULL)
            .put("task", l.undoTaskId ?: JSONObject.NULL)
            .put("scr", l.openScreen ?: JSONObject.NULL))
        val root = JSONObject().put("v", 1).put("items", items)
        writeAtomic(ctx, FILE_NAME, Vault.encrypt(root.toString().toByteArray(Charsets.UTF_8)))
    }

    /** Стереть беседу. */
    fun clear(ctx: Context) {
        // Failures to delete are ignored, so clearing never throws.
        try { File(ctx.filesDir, FILE_NAME).delete() } catch (e: Exception) { }
    }
}
