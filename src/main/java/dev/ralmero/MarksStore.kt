/*
 * Keeps marks in marks.dat as frames, each a 4-byte big-endian length followed by a
 * Vault-encrypted JSON record. The append methods add one frame at the end, while rewrite rebuilds
 * the file from a header, rolls and marks. load replays frames in order: "m" upserts by id, "x"
 * deletes that id, and "r" adds a roll.
 */
package dev.ralmero

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject

/** Append-only encrypted marks ledger (marks.dat):
 *  [u32 len][encrypted blob] repeated. Каждая запись — JSON-объект.
 */
object MarksStore {
    private const val FILE_NAME = "marks.dat"

    fun load(ctx: Context): Loaded {
        val f = File(ctx.filesDir, FILE_NAME)
        // A missing file yields empty lists rather than an error.
        if (!f.exists()) return Loaded(emptyList(), emptyList())
        val marks = LinkedHashMap<String, Mark>()
        val rolls = mutableListOf<MarkRoll>()
        try {
            val bytes = f.readBytes()
            var p = 0
            // Stops once fewer than four bytes remain, so a trailing partial length header is
            // ignored.
            while (p + 4 <= bytes.size) {
                // Example: bytes 00 00 01 2C give len 300.
                val len = ((bytes[p].toInt() and 0xff) shl 24) or
                        ((bytes[p + 1].toInt() and 0xff) shl 16) or
                        ((bytes[p + 2].toInt() and 0xff) shl 8) or
                        (bytes[p + 3].toInt() and 0xff)
                p += 4
                // A zero length, a negative length from a set top bit, or a frame running past the
                // end stops the scan and drops everything from there on.
                if (len <= 0 || p + len > bytes.size) break
                val blob = bytes.copyOfRange(p, p + len)
                p += len
                val o = try {
                    JSONObject(String(Vault.decrypt(blob), Charsets.UTF_8))
                } catch (e: Exception) {
                    // A frame that fails to decrypt or parse is skipped, and because p was already
                    // advanced, the scan resumes at the next frame.
                    continue
                }
                // Unknown tags, including the "h" header that rewrite writes, are ignored.
                when (o.optString("t")) {
                    "m" -> Mark.fromJson(o).let { marks[it.id] = it }
                    "x" -> marks.remove(o.optString("id"))
                    "r" -> rolls.add(MarkRoll.fromJson(o))
                }
            }
        } catch (_: Exception) {}
        // Any other failure keeps what was parsed so far, and the surviving marks are returned
        // sorted by at.
        return Loaded(marks.values.sortedBy { it.at }, rolls)
    }

    fun append(ctx: Context, o: JSONObject) {
        try {
            val blob = Vault.encrypt(o.toString().toByteArray(Charsets.UTF_8))
            // Encryption or write errors are swallowed, so a failed append reports nothing to the
            // caller.
            File(ctx.filesDir, FILE_NAME).appendBytes(frame(blob))
        } catch (_: Exception) {}
    }

    fun appendMark(ctx: Context, m: Mark) = append(ctx, m.toJson())

    fun appendTombstone(ctx: Context, id: String) =
        append(ctx, JSONObject().put("t", "x").put("id", id))

    /** Полный перелив: header-строка, roll-сводки, затем marks. */
    fun rewrite(ctx: Context, marks: List<Mark>, rolls: List<MarkRoll>) {
        // No tombstones are written, so only the marks passed in survive. The whole file is built
        // in memory before being handed to writeAtomic.
        val out = ByteArrayOutputStream()
        val header = JSONObject().put("t", "h").put("v", 1).toString()
        out.write(frame(Vault.encrypt(header.toByteArray(Charsets.UTF_8))))
        rolls.forEach { out.write(frame(Vault.encrypt(it.toJson().toString().toByteArray(Charsets.UTF_8)))) }
        marks.forEach { out.write(frame(Vault.encrypt(it.toJson().toString().toByteArray(Charsets.UTF_8)))) }
        writeAtomic(ctx, FILE_NAME, out.toByteArray())
    }

    private fun frame(blob: ByteArray): ByteArray {
        val out = ByteArray(4 + blob.size)
        // Writes the size big-endian to match load, and toByte keeps the low 8 bits, so a 300-byte
        // blob gets 00 00 01 2C.
        out[0] = (blob.size ushr 24).toByte()
        out[1] = (blob.size ushr 16).toByte()
        out[2] = (blob.size ushr 8).toByte()
        out[3] = blob.size.toByte()
        blob.copyInto(out, 4)
        return out
    }

    class Loaded(val marks: List<Mark>, val rolls: List<MarkRoll>)
}
