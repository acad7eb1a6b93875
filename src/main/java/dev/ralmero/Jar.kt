/*
 * Stores a jar with a goal in goalKop, an optional untilDay, a creation time and an open or closed
 * state, and round-trips it through a JSONObject keyed by property names.
 */
package dev.ralmero

import org.json.JSONObject

// Банка: цель и срок.

data class Jar(
    val id: String,
    val title: String,
    val goalKop: Long = 0L,
    val untilDay: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    /** > 0 — закрыта. */
    val closedAt: Long = 0L
) {
    /**
     * A null untilDay is written as JSONObject.NULL so the key stays present, and fromJson turns
     * it back into null through isNull.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("title", title).put("goalKop", goalKop)
        .put("untilDay", untilDay ?: JSONObject.NULL)
        .put("createdAt", createdAt).put("closedAt", closedAt)

    companion object {
        // Gives null instead of throwing if building the Jar fails; a missing createdAt reads as
        // 0, not the current time, because optLong always passes a value and the default is never
        // used.
        fun fromJson(o: JSONObject): Jar? = try {
            Jar(
                id = o.optString("id"),
                title = o.optString("title"),
                goalKop = o.optLong("goalKop"),
                untilDay = if (o.isNull("untilDay")) null else o.optString("untilDay"),
                createdAt = o.optLong("createdAt"),
                closedAt = o.optLong("closedAt", 0L)   // нет поля — открыта
            )
        } catch (e: Exception) {
            null
        }
    }
}
