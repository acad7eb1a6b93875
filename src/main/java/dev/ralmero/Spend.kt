/*
 * Models one spending record with soft deletion and converts it to and from org.json objects.
 * toJson writes every field, so fromJson can read the same keys back.
 */
package dev.ralmero

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import org.json.JSONObject

data class Spend(
    val id: String,
    val kop: Long,
    val cat: String,
    val at: Long,          // millis операции
    val note: String? = null,
    val plan: Boolean = false,
    val loanId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val deletedAt: Long = 0L,
) {
    /**
     * A record counts as deleted once deletedAt holds a nonzero timestamp, but it stays in the
     * data.
     */
    val active get() = deletedAt == 0L

    /** Календарный день операции. */
    fun day(zone: ZoneId = ZoneId.systemDefault()): LocalDate =
        Instant.ofEpochMilli(at).atZone(zone).toLocalDate()

    /**
     * Nullable fields are written as JSONObject.NULL so the key is present and fromJson's isNull
     * check turns it back into null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("kop", kop)
        .put("cat", cat)
        .put("at", at)
        .put("note", note ?: JSONObject.NULL)
        .put("plan", plan)
        .put("loanId", loanId ?: JSONObject.NULL)
        .put("createdAt", createdAt)
        .put("deletedAt", deletedAt)

    companion object {
        // Missing keys fall back instead of failing: id becomes an empty string, kop, at and
        // createdAt become 0 rather than the current time, and cat becomes other. isNull is true
        // for a missing key as well as an explicit null.
        fun fromJson(o: JSONObject): Spend? = try {
            Spend(
                id = o.optString("id"),
                kop = o.optLong("kop"),
                cat = o.optString("cat", "other"),
                at = o.optLong("at"),
                note = if (o.isNull("note")) null else o.optString("note"),
                plan = o.optBoolean("plan", false),
                loanId = if (o.isNull("loanId")) null else o.optString("loanId"),
                createdAt = o.optLong("createdAt"),
                deletedAt = o.optLong("deletedAt", 0L),
            )
        } catch (e: Exception) { null }
    }
}
